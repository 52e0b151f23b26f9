/*
 * Sends one HTTP request with URL-encoded parameters over HttpURLConnection and returns the
 * outcome as a four-slot Object array. sendRequest builds the parameter string, sends it as a POST
 * body or a GET query, and reads the reply text only when the status is 200. It then tries to
 * parse that text as a JSON object and then as a JSON array to record its shape.
 * describeResponseCode turns the status into a three-line summary for the second slot. ResultField
 * values match the slot positions of that array, and every method is static with no shared state.
 */
package app.net.http;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 웹 서버와 통신하는 모듈
 */
public class ApiClient {

    /**
     * Chooses the branch in sendRequest; a null value matches neither branch, so no connection is
     * opened and the call returns code 0 with an empty message.
     */
    public enum HttpMethod {
        POST, GET
    }

    /**
     * Each value is an index into the array sendRequest returns, e.g.
     * result[ResultField.CONTENTS.getValue()] is result[2], the reply body string.
     */
    public enum ResultField {
        CODE(0), MESSAGE(1), CONTENTS(2), JSON(3);
        ResultField(int value) {
            this.value = value;
        }

        private int value;

        public int getValue() {
            return value;
        }
    }


    /**
     * Stored in slot 3 of the result; the slot is null when the body parses as neither shape.
     */
    public enum ResultType {
        JSONObject, JSONArray
    }

    /**
     * Matches the code as a string, checking candidates in order and falling to the final else for
     * anything not listed, such as 201. For example, ("OK", "200") yields the summary with 정상 as
     * its description.
     */
    private static String describeResponseCode(String message, String responseCode) {
        String description;
        if (responseCode.equals("100")) description = "Continue";
        else if (responseCode.equals("101")) description = "Switching Protocols";

        else if (responseCode.equals("200")) description = "정상";
        else if (responseCode.equals("202"))
            description = "서버가 클라이언트의 명령을 받음";
        else if (responseCode.equals("203"))
            description = "서버가 클라이언트 요구 중 일부만 전송함";
        else if (responseCode.equals("204"))
            description = "클라이언트 요구를 처리했으나 전송할 데이터가 없음";
        else if (responseCode.equals("205")) description = "Reset Content";
        else if (responseCode.equals("206")) description = "Partial Content";

        else if (responseCode.equals("300"))
            description = "최근에 옮겨진 데이터를 요청함";
        else if (responseCode.equals("301"))
            description = "요구한 데이터를 변경된 임시 URL에서 찾음";
        else if (responseCode.equals("302"))
            description = "요구한 데이터가 변경된 URL에 있음";
        else if (responseCode.equals("303"))
            description = "요구한 데이터를 변경하지 않았기 때문에 문제가 있음";
        else if (responseCode.equals("304")) description = "Not modified";
        else if (responseCode.equals("305")) description = "Use Proxy";

        else if (responseCode.equals("400"))
            description = "요청 실패 - 문법상 오류가 있어서 서버가 요청 사항을 이해하지 못함.";
        else if (responseCode.equals("401.1"))
            description = "권한 없음 - 접속 실패, 이 에러는 서버에 로그온 하려는 요청 사항이 서버에 들어있는 권한과 비교했을 시 맞지 않을 경우 발생. 이 경우, 요청한 자원에 접근할 수 있는 권한을 부여받기 위해서 서버 운영자에게 요청해야 함.";
        else if (responseCode.equals("401.2"))
            description = "권한 없음 - 서버 설정으로 인한 접속 실패, 이 에러는 서버에 로그온 하려는 요청사항이 서버에 들어있는 권한과 비교했을 때 맞지 않을 경우 발생. 이것은 일반적으로 적절한 www-authenticate head field를 전송하지 않아서 발생함.";
        else if (responseCode.equals("402.3"))
            description = "권한 없음 - 자원에 대한 ACL에 기인한 권한 없음. 이 에러는 클라이언트가 특정 자원에 접근할 수 없을 때 발생. 이 자원은 페이지가 될 수도 있고, 클라이언트의 주소 입력란에 명기된 파일일 수도 있다. 또한, 클라이언트가 해당 주소로 접속할 때 이용되는 또 다른 파일일 수도 있다. 접근할 전체 주소를 다시 확인해 보고 웹 서버 운영자에게 여러분이 자원에 접근할 권한이 있는지를 확인한다.";
        else if (responseCode.equals("401.4"))
            description = "권한 없음 - 필터에 의한 권한 부여 실패. 이 에러는 웹 서버가 서버에 접속하는 사용자들을 확인하기 위해 설치한 필터 프로그램이 있음을 의미함. 서버에 접속하는데 이용되는 인증 과정이 이런 필터 프로그램에 의해 거부된 것임";
        else if (responseCode.equals("404.5"))
            description = "권한 없음 - ISA PI/CGI 어플리케이션에 의한 권한 부여 실패. 이 에러는 이용하려는 웹 서버의 어드레스에 ISA PI나 CGI 프로그램이 설치되어 있어 사용자의 권한을 검증함. 서버에 접속하는데 이용되는 인증 과정이 이 프로그램에 의해 거부됨.";
        else if (responseCode.equals("402")) description = "예약됨";
        else if (responseCode.equals("403.1"))
            description = "수행 접근 금지. 이 에러는 CGI나 ISA-PI, 혹은 수행시키지 못하도록 되어 있는 디렉터리 내의 실행 파일을 수행시키려고 했을 때 발생함.";
        else if (responseCode.equals("403.2"))
            description = "읽기 접근 금지. 이 에러는 브라우저가 접근한 디렉터리에 가용한 디폴트 페이지가 없을 경우에 발생함.";
        else if (responseCode.equals("403.4")) description = "SSL 필요. 이 에러는 접근하려는 페이지가 SSL로 보안 유지되고 있는 것일 때 발생.";
        else if (responseCode.equals("403.5")) description =
                "SSL 128이 필요. 이 에러는 접근하려는 페이지가 SSL로 보안 유지되고 있는 것일 때 발생. 브라우저가 128비트의 SSL을 지원하는지를 확인해야 함.";
        else if (responseCode.equals("403.6"))
            description = "IP 주소 거부됨. 이 에러는 서버가 사이트에 접근이 허용되지 않은 IP주소로 사용자가 접근하려 했을 때 발생함.";
        else if (responseCode.equals("403.7"))
            description = "클라이언트 확인 필요. 이 에러는 접근하려는 자원이 서버가 인식하기 위해서 브라우저에게 클라이언트 SSL을 요청하는 경우 발생함. 자원을 이용할 수 있는 사용자임을 입증하는데 사용됨.";
        else if (responseCode.equals("403.8"))
            description = "사이트 접근 거부. 이 에러는 웹 서버가 요청사항을 수행하고 있지 않거나, 해당 사이트에 접근하는 것을 허락하지 않았을 경우에 발생함.";
        else if (responseCode.equals("403.9"))
            description = "연결된 사용자수 과다. 이 에러는 웹 서버가 busy한 상태에 있어서 요청을 수행할 수 없을 경우에 발생함.";
        else if (responseCode.equals("403.10")) description = "설정이 확실하지 않음. 이 에러는 웹 서버의 설정 부분에 문제가 있을 경우 발생함.";
        else if (responseCode.equals("403.11"))
            description = "패스워드 변경. 이 에러는 사용자 인증 단계에서 잘못된 패스워드를 입력했을 경우 발생함.";
        else if (responseCode.equals("403.12"))
            description = "Mapper 접근 금지. 이 에러는 클라이언트 인증용 맵(map)이 해당 웹 사이트에 접근하는 것을 거부할 경우에 발생.";
        else if (responseCode.equals("404"))
            description = "해당 문서를 찾을 수 없습니다. url 경로를 확인 해주세요.";
        else if (responseCode.equals("405"))
            description = "메소드 허용 안 됨 - 이 에러는 Request 라인에 명시된 메소드를 수행하기 위한 해당 자원의 이용이 허용되지 않았을 경우에 발생함.";
        else if (responseCode.equals("406"))
            description = "받아들일 수 없음 - 이 에러는 요청 사항에 필요한 자원은 요청 사항으로 전달된 Accept header에 따라 Not Acceptable 내용을 가진 사항이 있을 경우에 발생함.";
        else if (responseCode.equals("407"))
            description = "Proxy 인증이 필요함 - 이 에러는 해당 요청이 수행되도록 proxy 서버에게 인증을 받아야 할 경우에 발생함.";
        else if (responseCode.equals("408"))
            description = "요청 시간이 지남";
        else if (responseCode.equals("409")) description = "Conflict";
        else if (responseCode.equals("410"))
            description = "영구적으로 사용할 수 없음.";
        else if (responseCode.equals("411")) description = "Length Required";
        else if (responseCode.equals("412"))
            description = "선결조건 실패 - 이 에러는 Request-header filed에 하나 이상에 선결 조건에 대한 값이 서버에서의 테스트 결과 false로 나왔을 경우에 발생";
        else if (responseCode.equals("413")) description = "Request entity too large";
        else if (responseCode.equals("414"))
            description = "요청한 URI가 너무 김 - 이 에러는 요청한 URI의 길이가 너무 길어서 서버가 요청 사항의 이행을 거부했을 경우 발생";
        else if (responseCode.equals("415")) description = "Unsupported media type";

        else if (responseCode.equals("500"))
            description = "(서버 내부 오류) 웹 서버가 요청사항을 수행 할 수 없습니다. ";
        else if (responseCode.equals("501"))
            description = "적용 안 됨 - 이 에러는 웹 서버가 요청사항을 수행하는데 필요한 기능을 지원하지 않는 경우에 발생";
        else if (responseCode.equals("502"))
            description = "게이트웨이 상태 나쁨 - 이 에러는 게이트웨이 상태가 나쁘거나 서버의 과부하 상태일 때 발생한다.";
        else if (responseCode.equals("503"))
            description = "서비스 불가능 - 이 에러는 서비스가 현재 멈춘 상태 또는 현재 일시적인 과부하 또는 관리 상황일 때 발생될 수 있다.";
        else if (responseCode.equals("504")) description = "Gateway timeout";
        else if (responseCode.equals("505")) description = "HTTP Version Not Supported";

        else description = "알 수 없는 에러";

        // The message is concatenated as given, so a null reason phrase appears as the text
        // "null".
        return "코드값 : " + responseCode + "\n메세지 : " + message
                + "\n설명 : " + description;
    }

    /**
     * 서버에 요청을 보내는 메소드
     *
     * @param function    호출 URL 설명
     * @param url         통신할 url (http://... 이런 형식으로)
     * @param paramFiled  파라미터 명
     * @param paramValues 파라미터 값
     * @param type        POST 혹은 GET 방식
     * @return 결과값 (응답 코드, 응답 설명, 응답 내용, 결과 타입)
     * @throws IOException
     */
    public static Object[] sendRequest(String function, String url, String[] paramFiled, String[] paramValues, HttpMethod type) throws IOException {
        // These defaults are what the caller gets back when no reply is read: code 0, empty body
        // and a null result type.
        HttpURLConnection conn = null;
        URL realUrl;
        String responseMessage;
        String myResult;
        int responseCode = 0;
        String resultContent = "";
        String encodeParam = "";
        ArrayList<BasicNameValuePair> nvp = new ArrayList<>();
        String comboUrl;
        ResultType resultType = null;

        // With null fields nothing is encoded and encodeParam stays empty, so a GET URL ends in a
        // bare "?".
        if (paramFiled != null) {
            //서버에 보낼 파라미터를 인코딩한다.
            for (int i = 0; i < paramFiled.length; i++) {
                // Pairs with a null name or value are dropped. paramValues must be non-null and at
                // least as long as paramFiled, or indexing throws. Example: fields {"id","page"}
                // with values {"a b", null} gives "id=a+b".
                if (paramFiled[i] != null && paramValues[i] != null) {
                    nvp.add(new BasicNameValuePair(paramFiled[i], paramValues[i]));
                }
            }
            // Produces name=value pairs joined by '&', percent-encoded as UTF-8, so the result
            // holds only ASCII characters.
            encodeParam = URLEncodedUtils.format(nvp, "utf-8");
        }
        LogManager.error("[ 호출 URL설명 ] " + function, new Exception());
        LogManager.print("[ 호출 URL ] " + url, new Exception());
        LogManager.debug("[ 파라미터 값 ] " + encodeParam, new Exception());
        LogManager.debug("[ 요청 타입 ] " + type, new Exception());

        try {
            if (type == HttpMethod.POST) {
                //POST방식으로 서버에 요청
                realUrl = new URL(url);
                // openConnection does not contact the server yet, so timeouts and method can still
                // be set before the request starts.
                conn = (HttpURLConnection) realUrl.openConnection();
                // 10000 ms is 10 seconds, both for establishing the connection and for each wait
                // on the reply.
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setUseCaches(false);
                conn.setRequestMethod("POST");
                // Must be set before getOutputStream, which otherwise refuses to give a body
                // stream; requesting that stream is what starts the POST.
                conn.setDoOutput(true);
                DataOutputStream out = new DataOutputStream(conn.getOutputStream());
                // writeBytes keeps only the low byte of each char, which loses nothing here
                // because the encoded string is ASCII.
                out.writeBytes(encodeParam);
                out.flush();
                out.close();

            } else if (type == HttpMethod.GET) {
                //GET방식으로 서버에 요청
                comboUrl = url + "?" + encodeParam;
                realUrl = new URL(comboUrl);
                LogManager.warning("[ 조합 URL ]" + url + "?" + encodeParam, new Exception());
                conn = (HttpURLConnection) realUrl.openConnection();
                conn.setRequestProperty("content-type", "text/plain; charset=utf-8");
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setUseCaches(false);
                conn.setRequestMethod("GET");
            } else {
                // Reached only when type is null; conn stays null and the later else branch fills
                // in the empty result.
                LogManager.error("[ ERROR ] check request type", new Exception());
            }

            if (conn != null) {
                //서버에서 응답 수신
                responseMessage = conn.getResponseMessage();
                responseCode = conn.getResponseCode();
                myResult = describeResponseCode(responseMessage, String.valueOf(conn.getResponseCode()));
                LogManager.debug("[ 호출 상태 ] " + responseMessage + " , " + responseCode, new Exception());
                // Only status 200 has its body read; any other code, including 201 or 204, returns
                // an empty body string.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));
                    String line;
                    // readLine strips line terminators, so a multi-line body is joined with no
                    // separator between lines.
                    while ((line = in.readLine()) != null) {
                        resultContent += line;
                    }
                    in.close();
                }
                // Released only after the body stream is fully read and closed.
                conn.disconnect();
            } else {
                // Matches the defaults so the returned array is fully populated even when no
                // request was made.
                myResult = "";
                responseCode = 0;
            }
        } catch (IOException e) {
            // A failed write or read still releases the connection.
            if (conn != null) conn.disconnect();
            // Timeouts, connect failures and stream errors reach the caller as the original
            // IOException, so no result array is returned in that case.
            throw e;
        }

        // 응답 내용이 JSON 객체인지 JSON 배열인지 판별한다.
        try {
            // An empty body fails both this parse and the array parse below, leaving resultType
            // null; toString(4) re-indents the parsed JSON with four spaces only for logging.
            JSONObject testJSON = new JSONObject(resultContent);
            LogManager.print("[ 호출 결과 ] " + testJSON.toString(4), new Exception());
            resultType = ResultType.JSONObject;
        } catch (Exception e) {
            try {
                JSONArray testJSONArray = new JSONArray(resultContent);
                LogManager.print("[ 호출 결과 ] " + testJSONArray.toString(4), new Exception());
                resultType = ResultType.JSONArray;
            } catch (Exception ee) {
                // Reached for non-JSON text; the raw body is still returned in slot 2.
                LogManager.print("[ 호출 결과 ] " + resultContent, new Exception());
            }
        }

        // responseCode is boxed to Integer; slot order is code, summary, body, result type,
        // matching ResultField.
        return new Object[]{responseCode, myResult, resultContent, resultType };
    }

}

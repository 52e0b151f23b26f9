/*
 * Derives the user-info endpoint from the portal.url system property, fixed once at class load.
 */
package kr.go.quaretix.community.config;

public class ServerUrls {
    public static String baseUrl = System.getProperty("portal.url", "https://portal.example/commu");
    public static final String searchUserInfoUrl;

    static {
        searchUserInfoUrl = baseUrl + "/searchUserInfo.do";
    }
}

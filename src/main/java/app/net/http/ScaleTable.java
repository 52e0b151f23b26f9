package app.net.http;

/**
 * Holds a fixed table of base values scaled by a ratio.
 */
public class ScaleTable {	

	public static float scaledValues[] ;
    public static void scale(float ratio){
		float value[]={2.7f, 3.2f, 2.9f, 3.5f, 4.5f,  5.5f,  2.5f, 2.3f, 1.8f, 6.5f, 3.25f};
		// A new array replaces the old one on every call, so each call recomputes from the base
		// values rather than compounding earlier ratios.
		scaledValues = new float[value.length];
		for(int i=0;i<value.length;i++){
			// Each entry is base times ratio; for example 2.7f with a ratio of 2 gives 5.4f.
			scaledValues[i] = value[i]*ratio;
		}
	}
}

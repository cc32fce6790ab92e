/*
 * Shared static constants: two web page strings, the label for a human player, a version number,
 * and five double factors for image height and for x and y offset and scale.
 */
package calreza;

public class Constants {

	public static final String WEBSITE_ROOT = "http://www.chessapps.example/calreza/";
	public static final String WEBSITE_MAIN_PAGE = WEBSITE_ROOT + "chessapplet.html";

	public static final String HUMAN = "Human";
	
	public static final float VERSION = 1.45f;

    public static final double imageHeightFactor = 11.7;
    public static final double xOffsetFactor = 12.0;
    public static final double xScaleFactor = 9.4;       
    public static final double yOffsetFactor = 5.45;      
    public static final double yScaleFactor = 9.6; 

	
}

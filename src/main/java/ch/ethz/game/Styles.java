/*
 * Constant fonts, colors and alpha values for the player display; Player's full-screen setup and
 * paint read them directly, so changing one here changes every frame drawn.
 */
package ch.ethz.game;

import java.awt.Color;
import java.awt.Font;

/**
 * Fonts, styles, colors and transparency values
 */
class Styles {

    /**
     * Font styles
     */
    public static final Font BASICFONT = new Font("ETH Light", Font.BOLD, 14);
    public static final Font TITLEFONT = new Font("ETH Light", Font.BOLD, 24);
    public static final Font USERNAMEFONT = new Font("ETH Light", Font.BOLD, 24);

    /**
     * Colors
     */
    public static final Color TITLECOLOR = new Color(138,219,255);
    public static final Color TITLELINECOLOR = new Color(138,219,255);
    /**
     * paint fills the own player's label (tick 0) with GAMERCOLOR and each neighbour's label with
     * NEIGHBOURSCOLOR.
     */
    public static final Color GAMERCOLOR = new Color(0,255,0);
    public static final Color NEIGHBOURSCOLOR = new Color(204, 255, 66);
    public static final Color BUBBLECOLOR = new Color(138,219,255);
    public static final Color USERNAMECOLOR = Color.white;
    public static final Color CURRENTLOCICOLOR = new Color(248,0,255);
    public static final Color CIRCLECOLOR = new Color(128,128,128);
    public static final Color CIRCLECENTERCOLOR = Color.black;
    public static final Color AREACOLOR = new Color(0, 160, 198);

    /**
     * Transparency
     */
    public static final float AREAALPHA = .6f;
    /**
     * Each alpha goes to AlphaComposite.getInstance with SRC_OVER, which accepts only values from
     * 0 to 1.
     */
    public static final float BUBBLEALPHA = .6f;
    public static final float CIRCLEALPHA = .2f;
    public static final float CIRCLECENTERALPHA = .2f;
}

/*
 * Shared constants: the name of the SharedPreferences file and the keys stored in it, the string
 * values used under those keys, the log tag, the log file name, and integer ids for menu entries.
 * Startup reads these keys from getSharedPreferences(PREFERENCES, 0), and every Log call in these
 * files uses TAG.
 */
package com.bribetor.calreza;

public class Constants {
	/**
	 * The default engine strength level. The engine managers accept ranges that start at 0 or 1
	 * and end at 20, so 3 falls within each of them.
	 */
	public static final int DEFAULT_STRENGTH = 3;
	public static final String PREFERENCES 			= "preferences";
	public static final String PREF_CURRENT_DIR 	= "currentDir";
	public static final String TAG 					= "Medita";
	public static final String PREF_OPENING 		= "Opening";
	public static final String PREF_BOARD_SIZE 		= "BoardSize";
	public static final String PREF_VERTICAL_LAYOUT = "VerticalLayout";
	/**
	 * The stored flag is true when the board is flipped, meaning white is not playing up, and
	 * Startup negates it before calling setIsWhitePlayingUp.
	 */
	public static final String PREF_FLIP_BOARD 		= "FlipBoard";
	public static final String PREF_KEEP_SCREEN_ON  = "KeepScreenOn";
	public static final String PREF_SHOW_DEBUG_INFO = "ShowDebugInfo";
	public static final String PREF_BOARD_COLOUR    = "BoardColour";
	public static final String PREF_PLAYER_WHITE    = "PlayerWhite";
	public static final String PREF_PLAYER_BLACK    = "PlayerBlack";
	public static final String PREF_STRENGTH_WHITE  = "StrengthWhite";
	public static final String PREF_STRENGTH_BLACK  = "StrengthBlack";
	/**
	 * The stored value is a boolean: true selects MainController.DEFAULT_MIN_MOVE_TIME and false
	 * selects 0.
	 */
	public static final String PREF_MIN_MOVE_TIME	= "MinMoveTime";
	public static final String PREF_AUTO_ADJUST_WHITE_STRENGTH = "AutoAdjustWhiteStrength";
	public static final String PREF_AUTO_ADJUST_BLACK_STRENGTH = "AutoAdjustBlackStrength";
	public static final String PREF_NOTIFY_MOVE		= "NotifyMove";
	public static final String PREF_NOTIFY_GAME_OVER= "NotifyGameOver";

	/**
	 * YES, NO and AMBIENT are the values stored under PREF_KEEP_SCREEN_ON. Startup treats AMBIENT
	 * as the default and turns on ambient mode for it, and only YES sets the screen-on flag.
	 */
	public static final String YES 					= "Yes";
	public static final String NO 					= "No";
	public static final String AMBIENT 				= "Ambient";
	public static final String LOG_FILE_NAME 		= "medita.log";
	
	// Menu
	public static final int MENU_SAVE_GAME      					= 0;
	/**
	 * The menu ids run without gaps from 0 to 25 and contain no duplicates.
	 */
	public static final int MENU_LOAD_GAME      					= 1;
	public static final int MENU_DELETE_SAVED_GAME      			= 2;
	public static final int MENU_SAVE_PGN       					= 3;
	public static final int MENU_LOAD_PGN       					= 4;
	public static final int MENU_ENTER_PGN       					= 5;
	public static final int MENU_COPY_PGN       					= 6;
	public static final int MENU_SHOW_LOGS      					= 7;
	public static final int MENU_SAVE_LOGS      					= 8;
	public static final int MENU_HELP        						= 9;
	public static final int MENU_DONATE       						= 10;
	public static final int MENU_ABOUT       						= 11;
	public static final int MENU_CHECK_FOR_UPDATE       			= 12;
	public static final int MENU_KEEP_SCREEN_ON       				= 13;
	public static final int MENU_VERTICAL_LAYOUT					= 14;
	public static final int MENU_SHOW_DEBUG_INFO 					= 15;
	public static final int MENU_FLIP_BOARD 						= 16;
	public static final int MENU_MIN_MOVE_TIME 						= 17;
	public static final int MENU_AUTO_ADJUST_WHITE_STRENGTH 		= 18;
	public static final int MENU_AUTO_ADJUST_BLACK_STRENGTH 		= 19;
	public static final int MENU_NOTIFY_MOVE 						= 20;
	public static final int MENU_NOTIFY_GAME_OVER 					= 21;
	/**
	 * The four board colour entries take the highest ids, 22 to 25.
	 */
	public static final int MENU_BOARD_GREY       					= 22;
	public static final int MENU_BOARD_BROWN      					= 23;
	public static final int MENU_BOARD_BLUE      					= 24;
	public static final int MENU_BOARD_GREEN      					= 25;
}

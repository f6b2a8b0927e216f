/*
 * Holds the game's UI strings for five languages, read once from the strings.csv asset into a
 * table indexed by language and by the integer constants declared here. createSingleton builds the
 * single instance, which reads the saved language choice and parses the file; instance() then
 * returns it, and calling instance() before that throws. Each data line gives a string index in
 * its second column and one column per language after it. string() reads from the row of the
 * current language, and setLanguage or nextLanguage switch that row and save the choice through
 * RMSDepot.
 */
package com.velvitec.medievalandroid.graphics;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Loads the localized text strings for all supported languages
 * from the strings.csv asset.
 */
public class TextDepot
{
	// Indices for the string() function
	public static final int	TEXT_LANGUAGE = 0;
	public static final int	TEXT_NO_MONEY = 1;
	public static final int	TEXT_YES = 2;
	public static final int	TEXT_NO = 3;
	public static final int	TEXT_LEVEL_GOLD = 4;
	/**
	 * Used as the number of language rows in the strings table, not as a string index, so the
	 * table has rows 0 to 4.
	 */
	public static final int	TEXT_LANGUAGES = 5;
	public static final int	TEXT_EXIT_CONFIRMATION = 5;
	public static final int	TEXT_RESTART_CONFIRMATION = 6;
	public static final int	TEXT_GAME_PAUSE = 7;
	public static final int	TEXT_LIKE_GAME = 8;
	public static final int	TEXT_PLEASE_RATE = 9;
	public static final int	TEXT_NO_THANKS = 10;
	public static final int	TEXT_RATE_IT = 11;
	public static final int	TEXT_PLAY = 12;
	public static final int	TEXT_LOAD_GAME = 13;
	public static final int	TEXT_RESUME = 14;
	public static final int	TEXT_OPTIONS = 15;
	public static final int	TEXT_HELP = 16;
	public static final int	TEXT_ABOUT = 17;
	public static final int	TEXT_MORE_GAMES = 18;
	public static final int	TEXT_MUSIC_ON = 19;
	public static final int	TEXT_MUSIC_OFF = 20;
	public static final int	TEXT_SFX_ON = 21;
	public static final int	TEXT_SFX_OFF = 22;
	public static final int	TEXT_HARD = 23;
	public static final int	TEXT_NORMAL = 24;
	public static final int	TEXT_EASY = 25;
	public static final int	TEXT_FAST_FIRE = 26;
	public static final int	TEXT_LEFT_SIDE = 27;
	public static final int	TEXT_RIGHT_SIDE = 28;
	public static final int	TEXT_AUTO_FIRE = 29;
	public static final int	TEXT_SHOW_ARC = 30;
	public static final int	TEXT_DRAW_ARC = 31;
	public static final int	TEXT_NEXT = 32;
	public static final int	TEXT_PREVIOUS = 33;
	public static final int	TEXT_BACK = 34;
	public static final int	TEXT_EMPTY = 35;
	public static final int	TEXT_LOAD_SAVED = 36;
	public static final int	TEXT_CLEAR_SLOT_CONFIRMATION = 37;
	public static final int	TEXT_HELP_1 = 38;
	public static final int	TEXT_HELP_2 = 39;
	public static final int	TEXT_HELP_3 = 40;
	public static final int	TEXT_HELP_4 = 41;
	public static final int	TEXT_HELP_5 = 42;
	public static final int	TEXT_HELP_6 = 43;
	public static final int	TEXT_HELP_7 = 44;
	public static final int	TEXT_HELP_8 = 45;
	public static final int	TEXT_HELP_9 = 46;
	public static final int	TEXT_HELP_10 = 47;
	public static final int	TEXT_HELP_11 = 48;
	public static final int	TEXT_HELP_12 = 49;
	public static final int	TEXT_HELP_13 = 50;
	public static final int	TEXT_HELP_14 = 51;
	public static final int	TEXT_HELP_15 = 52;
	public static final int	TEXT_HELP_16 = 53;
	public static final int	TEXT_HELP_17 = 54;
	public static final int	TEXT_HELP_18 = 55;
	public static final int	TEXT_HELP_19 = 56;
	public static final int	TEXT_HELP_20 = 57;
	
	/**
	 * From here to 94 the indices are still written out by hand, continuing the run that ends at
	 * 57.
	 */
	public static final int TEXT_SELECT_GAME_MODE		= 58;
	public static final int TEXT_SELECT_GAME_SLOT		= 59;
	public static final int TEXT_ABOUT_TEXT				= 60;
	public static final int TEXT_CONNECTING				= 61;
	public static final int TEXT_CONNECTING_ERROR		= 62;
	public static final int TEXT_MAIN_MENU				= 63;
	public static final int TEXT_FAST					= 64;
	public static final int TEXT_STATISTIC_DIFFICULTY	= 65;
	public static final int TEXT_STATISTIC_MONEY		= 66;
	public static final int TEXT_STATISTIC_KILLED		= 67;
	public static final int TEXT_STATISTIC_BONUS		= 68;
	public static final int TEXT_NEXT_LEVEL				= 69;
	public static final int TEXT_FULL_VERSION			= 70;
	public static final int TEXT_RESTART				= 71;
	public static final int TEXT_LEVEL_GOLD_HUD			= 72;
	public static final int	TEXT_WEAPONS_MULTIFIRE		= 73;

	/**
	 * The weapon texts form five level blocks of 19 consecutive slots, one per weapon 0 to 18, so
	 * a slot is TEXT_WEAPON_0_LEVEL_1 + (level - 1) * 19 + weapon; for example weapon 3 at level 2
	 * is 74 + 19 + 3 = 96.
	 */
	public static final int	TEXT_WEAPON_0_LEVEL_1		= 74;
	public static final int	TEXT_WEAPON_1_LEVEL_1		= 75;	// Keep following order of TEXT_WEAPON_X_LEVEL_Y constants
	public static final int	TEXT_WEAPON_2_LEVEL_1		= 76;
	public static final int	TEXT_WEAPON_3_LEVEL_1		= 77;
	public static final int	TEXT_WEAPON_4_LEVEL_1		= 78;
	public static final int	TEXT_WEAPON_5_LEVEL_1		= 79;
	public static final int	TEXT_WEAPON_6_LEVEL_1		= 80;
	public static final int	TEXT_WEAPON_7_LEVEL_1		= 81;
	public static final int	TEXT_WEAPON_8_LEVEL_1		= 82;
	public static final int	TEXT_WEAPON_9_LEVEL_1		= 83;
	public static final int	TEXT_WEAPON_10_LEVEL_1		= 84;
	public static final int	TEXT_WEAPON_11_LEVEL_1		= 85;
	public static final int	TEXT_WEAPON_12_LEVEL_1		= 86;
	public static final int	TEXT_WEAPON_13_LEVEL_1		= 87;
	public static final int	TEXT_WEAPON_14_LEVEL_1		= 88;
	public static final int	TEXT_WEAPON_15_LEVEL_1		= 89;
	public static final int	TEXT_WEAPON_16_LEVEL_1		= 90;
	public static final int	TEXT_WEAPON_17_LEVEL_1		= 91;
	public static final int	TEXT_WEAPON_18_LEVEL_1		= 92;

	/**
	 * Level 2 texts occupy 93 to 111, level 3 texts 112 to 130, level 4 texts 131 to 149 and level
	 * 5 texts 150 to 168; the step 19 must stay equal to the number of weapons or the blocks
	 * overlap.
	 */
	public static final int	TEXT_WEAPON_0_LEVEL_2		= TEXT_WEAPON_0_LEVEL_1 + 19;
	public static final int	TEXT_WEAPON_1_LEVEL_2		= TEXT_WEAPON_1_LEVEL_1 + 19;
	public static final int	TEXT_WEAPON_2_LEVEL_2		= TEXT_WEAPON_2_LEVEL_1 + 19;
	public static final int	TEXT_WEAPON_3_LEVEL_2		= TEXT_WEAPON_3_LEVEL_1 + 19;
	public static final int	TEXT_WEAPON_4_LEVEL_2		= TEXT_WEAPON_4_LEVEL_1 + 19;
	public static final int TEXT_WEAPON_5_LEVEL_2		= TEXT_WEAPON_5_LEVEL_1 + 19;	
	public static final int TEXT_WEAPON_6_LEVEL_2		= TEXT_WEAPON_6_LEVEL_1 + 19;	
	public static final int TEXT_WEAPON_7_LEVEL_2		= TEXT_WEAPON_7_LEVEL_1 + 19;	
	public static final int TEXT_WEAPON_8_LEVEL_2		= TEXT_WEAPON_8_LEVEL_1 + 19;	
	public static final int TEXT_WEAPON_9_LEVEL_2		= TEXT_WEAPON_9_LEVEL_1 + 19;	
	public static final int TEXT_WEAPON_10_LEVEL_2		= TEXT_WEAPON_10_LEVEL_1 + 19;	
	public static final int TEXT_WEAPON_11_LEVEL_2		= TEXT_WEAPON_11_LEVEL_1 + 19;	
	public static final int TEXT_WEAPON_12_LEVEL_2		= TEXT_WEAPON_12_LEVEL_1 + 19;	
	public static final int TEXT_WEAPON_13_LEVEL_2		= TEXT_WEAPON_13_LEVEL_1 + 19;	
	public static final int TEXT_WEAPON_14_LEVEL_2		= TEXT_WEAPON_14_LEVEL_1 + 19;	
	public static final int TEXT_WEAPON_15_LEVEL_2		= TEXT_WEAPON_15_LEVEL_1 + 19;	
	public static final int TEXT_WEAPON_16_LEVEL_2		= TEXT_WEAPON_16_LEVEL_1 + 19;	
	public static final int TEXT_WEAPON_17_LEVEL_2		= TEXT_WEAPON_17_LEVEL_1 + 19;	
	public static final int TEXT_WEAPON_18_LEVEL_2		= TEXT_WEAPON_18_LEVEL_1 + 19;	

	public static final int	TEXT_WEAPON_0_LEVEL_3		= TEXT_WEAPON_0_LEVEL_2 + 19;
	public static final int	TEXT_WEAPON_1_LEVEL_3		= TEXT_WEAPON_1_LEVEL_2 + 19;
	public static final int	TEXT_WEAPON_2_LEVEL_3		= TEXT_WEAPON_2_LEVEL_2 + 19;
	public static final int TEXT_WEAPON_3_LEVEL_3		= TEXT_WEAPON_3_LEVEL_2 + 19;	
	public static final int	TEXT_WEAPON_4_LEVEL_3		= TEXT_WEAPON_4_LEVEL_2 + 19;
	public static final int	TEXT_WEAPON_5_LEVEL_3		= TEXT_WEAPON_5_LEVEL_2 + 19;	
	public static final int	TEXT_WEAPON_6_LEVEL_3		= TEXT_WEAPON_6_LEVEL_2 + 19;	
	public static final int	TEXT_WEAPON_7_LEVEL_3		= TEXT_WEAPON_7_LEVEL_2 + 19;	
	public static final int	TEXT_WEAPON_8_LEVEL_3		= TEXT_WEAPON_8_LEVEL_2 + 19;	
	public static final int TEXT_WEAPON_9_LEVEL_3		= TEXT_WEAPON_9_LEVEL_2 + 19;
	public static final int TEXT_WEAPON_10_LEVEL_3		= TEXT_WEAPON_10_LEVEL_2 + 19;
	public static final int TEXT_WEAPON_11_LEVEL_3		= TEXT_WEAPON_11_LEVEL_2 + 19;
	public static final int TEXT_WEAPON_12_LEVEL_3		= TEXT_WEAPON_12_LEVEL_2 + 19;
	public static final int TEXT_WEAPON_13_LEVEL_3		= TEXT_WEAPON_13_LEVEL_2 + 19;
	public static final int TEXT_WEAPON_14_LEVEL_3		= TEXT_WEAPON_14_LEVEL_2 + 19;
	public static final int TEXT_WEAPON_15_LEVEL_3		= TEXT_WEAPON_15_LEVEL_2 + 19;
	public static final int TEXT_WEAPON_16_LEVEL_3		= TEXT_WEAPON_16_LEVEL_2 + 19;
	public static final int TEXT_WEAPON_17_LEVEL_3		= TEXT_WEAPON_17_LEVEL_2 + 19;
	public static final int TEXT_WEAPON_18_LEVEL_3		= TEXT_WEAPON_18_LEVEL_2 + 19;

	public static final int	TEXT_WEAPON_0_LEVEL_4		= TEXT_WEAPON_0_LEVEL_3 + 19;
	public static final int	TEXT_WEAPON_1_LEVEL_4		= TEXT_WEAPON_1_LEVEL_3 + 19;
	public static final int	TEXT_WEAPON_2_LEVEL_4		= TEXT_WEAPON_2_LEVEL_3 + 19;
	public static final int TEXT_WEAPON_3_LEVEL_4		= TEXT_WEAPON_3_LEVEL_3 + 19;	
	public static final int TEXT_WEAPON_4_LEVEL_4		= TEXT_WEAPON_4_LEVEL_3 + 19;
	public static final int	TEXT_WEAPON_5_LEVEL_4		= TEXT_WEAPON_5_LEVEL_3 + 19;	
	public static final int	TEXT_WEAPON_6_LEVEL_4		= TEXT_WEAPON_6_LEVEL_3 + 19;	
	public static final int	TEXT_WEAPON_7_LEVEL_4		= TEXT_WEAPON_7_LEVEL_3 + 19;	
	public static final int	TEXT_WEAPON_8_LEVEL_4		= TEXT_WEAPON_8_LEVEL_3 + 19;	
	public static final int	TEXT_WEAPON_9_LEVEL_4		= TEXT_WEAPON_9_LEVEL_3 + 19;
	public static final int	TEXT_WEAPON_10_LEVEL_4		= TEXT_WEAPON_10_LEVEL_3 + 19;
	public static final int TEXT_WEAPON_11_LEVEL_4		= TEXT_WEAPON_11_LEVEL_3 + 19;
	public static final int TEXT_WEAPON_12_LEVEL_4		= TEXT_WEAPON_12_LEVEL_3 + 19;
	public static final int TEXT_WEAPON_13_LEVEL_4		= TEXT_WEAPON_13_LEVEL_3 + 19;
	public static final int TEXT_WEAPON_14_LEVEL_4		= TEXT_WEAPON_14_LEVEL_3 + 19;
	public static final int TEXT_WEAPON_15_LEVEL_4		= TEXT_WEAPON_15_LEVEL_3 + 19;
	public static final int TEXT_WEAPON_16_LEVEL_4		= TEXT_WEAPON_16_LEVEL_3 + 19;
	public static final int TEXT_WEAPON_17_LEVEL_4		= TEXT_WEAPON_17_LEVEL_3 + 19;
	public static final int TEXT_WEAPON_18_LEVEL_4		= TEXT_WEAPON_18_LEVEL_3 + 19;
	
	public static final int	TEXT_WEAPON_0_LEVEL_5		= TEXT_WEAPON_0_LEVEL_4 + 19;
	public static final int	TEXT_WEAPON_1_LEVEL_5		= TEXT_WEAPON_1_LEVEL_4 + 19;
	public static final int	TEXT_WEAPON_2_LEVEL_5		= TEXT_WEAPON_2_LEVEL_4 + 19;
	public static final int	TEXT_WEAPON_3_LEVEL_5		= TEXT_WEAPON_3_LEVEL_4 + 19;
	public static final int	TEXT_WEAPON_4_LEVEL_5		= TEXT_WEAPON_4_LEVEL_4 + 19;
	public static final int	TEXT_WEAPON_5_LEVEL_5		= TEXT_WEAPON_5_LEVEL_4 + 19;
	public static final int TEXT_WEAPON_6_LEVEL_5		= TEXT_WEAPON_6_LEVEL_4 + 19;
	public static final int TEXT_WEAPON_7_LEVEL_5		= TEXT_WEAPON_7_LEVEL_4 + 19;
	public static final int TEXT_WEAPON_8_LEVEL_5		= TEXT_WEAPON_8_LEVEL_4 + 19;
	public static final int TEXT_WEAPON_9_LEVEL_5		= TEXT_WEAPON_9_LEVEL_4 + 19;
	public static final int TEXT_WEAPON_10_LEVEL_5		= TEXT_WEAPON_10_LEVEL_4 + 19;
	public static final int TEXT_WEAPON_11_LEVEL_5		= TEXT_WEAPON_11_LEVEL_4 + 19;
	public static final int TEXT_WEAPON_12_LEVEL_5		= TEXT_WEAPON_12_LEVEL_4 + 19;
	public static final int TEXT_WEAPON_13_LEVEL_5		= TEXT_WEAPON_13_LEVEL_4 + 19;
	public static final int TEXT_WEAPON_14_LEVEL_5		= TEXT_WEAPON_14_LEVEL_4 + 19;
	public static final int TEXT_WEAPON_15_LEVEL_5		= TEXT_WEAPON_15_LEVEL_4 + 19;
	public static final int TEXT_WEAPON_16_LEVEL_5		= TEXT_WEAPON_16_LEVEL_4 + 19;
	public static final int TEXT_WEAPON_17_LEVEL_5		= TEXT_WEAPON_17_LEVEL_4 + 19;
	public static final int TEXT_WEAPON_18_LEVEL_5		= TEXT_WEAPON_18_LEVEL_4 + 19;
	
	/**
	 * Starts right after the last level 5 slot, 150 + 19 = 169, and each later constant is the
	 * previous one plus 1, so inserting a constant shifts every following index and TEXT_COUNT,
	 * and the index column in strings.csv has to shift with them.
	 */
	public static final int TEXT_RETURN					= TEXT_WEAPON_0_LEVEL_5 + 19;
	public static final int TEXT_BUY					= TEXT_RETURN + 1;
	public static final int TEXT_RATE_ME				= TEXT_BUY + 1;
	public static final int TEXT_YOU_LOSE				= TEXT_RATE_ME + 1;
	public static final int TEXT_YOU_WIN				= TEXT_YOU_LOSE + 1;
	public static final int TEXT_LOADING				= TEXT_YOU_WIN + 1;
	public static final int TEXT_DRAG_FIRE_TIPS			= TEXT_LOADING + 1;
	public static final int TEXT_AUTO_FIRE_TIPS			= TEXT_DRAG_FIRE_TIPS + 1;
	public static final int TEXT_SHOW_ARC_TIPS			= TEXT_AUTO_FIRE_TIPS + 1;
	public static final int TEXT_HEAL_CASTLE_TIPS		= TEXT_SHOW_ARC_TIPS + 1;
	public static final int TEXT_YOU_CAN_CHANGE_FIRING_TYPE	= TEXT_HEAL_CASTLE_TIPS + 1;
	
	public static final int TEXT_BUTTON_HOME			= TEXT_YOU_CAN_CHANGE_FIRING_TYPE + 1;
	public static final int TEXT_BUTTON_PAUSE			= TEXT_BUTTON_HOME + 1;
	public static final int TEXT_BUTTON_UPGRADES		= TEXT_BUTTON_PAUSE + 1;
	public static final int TEXT_BUTTON_RESTART			= TEXT_BUTTON_UPGRADES + 1;
	public static final int TEXT_BUTTON_PLAY			= TEXT_BUTTON_RESTART + 1;
	
	public static final int	TEXT_LEVEL_NO				= TEXT_BUTTON_PLAY + 1;
	public static final int TEXT_BUTTON_FULL_SCREEN	= TEXT_LEVEL_NO + 1;					// Full screen mode button
	public static final int TEXT_BUTTON_WINDOW			= TEXT_BUTTON_FULL_SCREEN + 1;			// Window mode button
	public static final int TEXT_BUTTON_CLOSE			= TEXT_BUTTON_WINDOW + 1;
	
	public static final int TEXT_EXITGAME_CONFIRMATION	= TEXT_BUTTON_CLOSE + 1;
	
	/**
	 * Works out to 190 and sizes the second dimension of the strings table, so every index used in
	 * the file must be below it.
	 */
	public static final int TEXT_COUNT					= TEXT_EXITGAME_CONFIRMATION + 1;		// Track count of string values

	private static TextDepot instance;
	/**
	 * Builds the instance on the first call only; later calls ignore the given context and return
	 * the existing object. An IOException from opening or reading the asset reaches the caller,
	 * and instance stays null.
	 */
	public static TextDepot createSingleton(Context context) throws IOException {
		if (instance == null)
			instance = new TextDepot(context);

		return instance;
	}
	
	/**
	 * Throws a RuntimeException until createSingleton has succeeded at least once.
	 */
	public static TextDepot instance() {
		if (instance == null)
			throw new RuntimeException("must call createSingleton first!");

		return instance;
	}
	
	/**
	 * Fills a 5 by 190 table, so it relies on RMSDepot.instance() being usable at this point to
	 * read the stored language with 0 passed as the second argument.
	 */
	private TextDepot(Context context) throws IOException {
		strings = new String[TEXT_LANGUAGES][TEXT_COUNT];
		_currentLanguage = RMSDepot.instance().loadInt("language", 0);
		
		InputStream inputStream = context.getAssets().open("strings.csv");
	    // inputStreamToString does not close the stream, so it is closed here after the whole file
	    // has been read.
	    String content = inputStreamToString(inputStream);
	    inputStream.close();
	    
	    // Lines are split on the newline character alone, so a carriage return before it stays at
	    // the end of that line's last column.
	    String[] lines = content.split("\n");
	    for (int i = 0; i < lines.length; i++) {
	    	// The pipe is escaped because split takes a regular expression; split also drops
	    	// trailing empty columns, so a line whose last languages are empty yields fewer
	    	// tokens.
	    	String[] tokens = lines[i].split("\\|");
	    	// Prints the first column of every line to standard output, including lines that are
	    	// then skipped.
	    	System.out.println("---> " + tokens [0]);
	    	// Skip lines without an index and language columns
	    	if (tokens == null || tokens.length <= 2)
	    		continue;

	    	// A non-numeric second column throws NumberFormatException, and an index outside 0 to
	    	// 189 throws ArrayIndexOutOfBoundsException; a repeated index keeps the text of the
	    	// later line.
	    	int stringIndex = Integer.parseInt(tokens [1]);
	    	
	     	for (int j  = 0; j < TEXT_LANGUAGES; j++) {
	     		// Column j + 2 goes to language j, so the line "a|12|A|B|C|D|E" stores "A" for
	     		// language 0 through "E" for language 4 at index 12; the two characters backslash
	     		// and n in the file become a real line break.
	     		strings [j][stringIndex] = tokens[j + 2].replace("\\n", "\n");
	     	}	     		
	    }
	    
	    // Printing the array shows its type and identity hash, not the loaded texts.
	    System.out.println(strings);
	}
	
	/**
	 * Decodes the stream as UTF-8 in chunks of up to 1024 characters until read returns -1,
	 * appending only the count actually read each time so a short last chunk adds no stale
	 * characters.
	 */
	public static String inputStreamToString(InputStream is) throws IOException 
	{
	    StringBuffer out = new StringBuffer();
	    BufferedReader r = new BufferedReader(new InputStreamReader(is, "UTF-8"));
	    char[] buf = new char[1024];
	    int read = -1;
	    while ((read = r.read(buf,0,1024)) != -1) {
	        out.append(buf, 0, read);
	    }
	    
	    // Logs the entire decoded file at error level under the tag TextDepot.
	    Log.e("TextDepot", "Input:" + out);
	    
	    return out.toString();
	}
	
	/**
	 * Saves the new value and synchronizes RMSDepot at once; there is no range check, so a value
	 * outside 0 to 4 makes the next string() call throw.
	 */
	public void setLanguage (int language) {
		_currentLanguage = language;
		RMSDepot.instance().saveInt(_currentLanguage, "language");
		RMSDepot.instance().synchronize();
	}
	
	/**
	 * Cycles through languages 0 to 4 and wraps, for example 4 becomes 5 and is reset to 0, then
	 * saves the result through setLanguage.
	 */
	public void nextLanguage () {
		_currentLanguage++;
		if (_currentLanguage >= TEXT_LANGUAGES)
			_currentLanguage = 0;
		
		setLanguage (_currentLanguage);
	}
	
	/**
	 * Returns null for any index that no line of strings.csv filled, and throws for an index
	 * outside 0 to 189.
	 */
	public String string(int num) {
		return strings [_currentLanguage][num];
	}

	public int language() {
		return _currentLanguage;
	}

    /**
     * Filled only by the constructor; slots that the file never names stay null.
     */
    private String[][] strings;			// Text strings [Language][Text block]
    /**
     * Set in the constructor from the saved value and changed only through setLanguage and
     * nextLanguage.
     */
    private int  _currentLanguage;		// Current selected language
}

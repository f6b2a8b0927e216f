/*
 * Game-wide constants: boolean aliases, level and help-page counts, navigation-button touch
 * margins and a fade step. Two enums pair each screen state or difficulty with a fixed int code,
 * and DIFFICULTY.get maps a stored int code back to its constant.
 */
package com.velvitec.medievalandroid.consts;

public class Consts {
    public final static boolean YES = true;
    public final static boolean NO = false;

    public final static int LEVELS_COUNT = 15;
    public final static int HELP_PAGES_COUNT = 3;

    public static final boolean IS_THREE_NETWORK = true;
    public final static int NAV_BUTTON_TOUCH_DELTA_X = 20;
    public final static int NAV_BUTTON_TOUCH_DELTA_Y = 30;

    public enum STATES {
        STATE_SPLASH(0),
        STATE_AD(1),
        STATE_MENU(2),
        STATE_GAME(3),
        STATE_LOADING_SCREEN(4);

        public final int value;
        STATES(int value) {
            this.value = value;
        }

        public int value() { return value; }
    };

    public final static int FADE_STEP = 35;

    /**
     * Codes do not follow hardness: NORMAL is 0, EASY 1, HARD 2 and CHEAT 3.
     */
    public enum DIFFICULTY {
        DIFF_NORMAL (0),
        DIFF_EASY (1),
        DIFF_HARD (2),
        DIFF_CHEAT (3);

        public final int value;

        DIFFICULTY(int value) {
            this.value = value;
        }

        public int value() { return value; }

        /**
         * Searches every constant in turn; an unknown code such as 4 or -1 returns null, so
         * callers must check the result before using it.
         */
        public static DIFFICULTY get(int _difficulty) {
            DIFFICULTY values[] = DIFFICULTY.values();
            for(int i = 0; i < values.length; i++)
                if(_difficulty == values[i].value())
                    return values[i];

            return null;
        }
    }
}

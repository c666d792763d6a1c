package androidx.cardview;

public final class R {

    private R() {
    }

    /**
     * Attribute keys for themes and styles.
     */
    public static final class attr {

        private attr() {
        }

        public static final int cardBackgroundColor = 2130903129;
        public static final int cardCornerRadius = 2130903130;
        public static final int cardElevation = 2130903131;
        public static final int cardMaxElevation = 2130903132;
        public static final int cardPreventCornerOverlap = 2130903133;
        public static final int cardUseCompatPadding = 2130903134;
        public static final int cardViewStyle = 2130903135;
        public static final int contentPadding = 2130903192;
        public static final int contentPaddingBottom = 2130903193;
        public static final int contentPaddingLeft = 2130903194;
        public static final int contentPaddingRight = 2130903195;
        public static final int contentPaddingTop = 2130903196;
    }

    /**
     * Color values for
     * <ul>
     * <li>color state lists</li>
     * <li>solid colors</li>
     * </ul>
     */
    public static final class color {

        private color() {
        }

        public static final int cardview_dark_background = 2131034150;
        public static final int cardview_light_background = 2131034151;
        public static final int cardview_shadow_end_color = 2131034152;
        public static final int cardview_shadow_start_color = 2131034153;
    }

    /**
     * Dimension values.
     */
    public static final class dimen {

        private dimen() {
        }

        public static final int cardview_compat_inset_shadow = 2131099728;
        public static final int cardview_default_elevation = 2131099729;
        public static final int cardview_default_radius = 2131099730;
    }

    /**
     * Style resources.
     */
    public static final class style {

        private style() {
        }

        public static final int Base_CardView = 2131689485;
        public static final int CardView = 2131689669;
        public static final int CardView_Dark = 2131689670;
        public static final int CardView_Light = 2131689671;
    }

    /**
     * Attributes for widgets.
     */
    public static final class styleable {

        private styleable() {
        }

        public static final int[] CardView = {
                16843071
                , 16843072
                , 2130903129
                , 2130903130
                , 2130903131
                , 2130903132
                , 2130903133
                , 2130903134
                , 2130903192
                , 2130903193
                , 2130903194
                , 2130903195
                , 2130903196
        };
        public static final int CardView_android_minHeight = 1;
        public static final int CardView_android_minWidth = 0;
        public static final int CardView_cardBackgroundColor = 2;
        public static final int CardView_cardCornerRadius = 3;
        public static final int CardView_cardElevation = 4;
        public static final int CardView_cardMaxElevation = 5;
        public static final int CardView_cardPreventCornerOverlap = 6;
        public static final int CardView_cardUseCompatPadding = 7;
        public static final int CardView_contentPadding = 8;
        public static final int CardView_contentPaddingBottom = 9;
        public static final int CardView_contentPaddingLeft = 10;
        public static final int CardView_contentPaddingRight = 11;
        public static final int CardView_contentPaddingTop = 12;
    }
}

package unnamed;

import com.galsatro.app.R;

/** Background of a channel by its style: 1 VIP, 2 game, anything else the normal look. */
public abstract class ChannelStyleMapper {
    public static final int STYLE_VIP = 1;
    public static final int STYLE_GAME = 2;

    public static int toBackgroundRes(int style) {
        switch (style) {
            case STYLE_VIP:
                return R.drawable.channel_select_vip_selector;
            case STYLE_GAME:
                return R.drawable.channel_select_game_selector;
            default:
                return R.drawable.channel_select_normal_selector;
        }
    }
}

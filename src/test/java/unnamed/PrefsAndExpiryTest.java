package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import com.galsatro.app.api.ChannelApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** One settings store under its several names, and the account expiry rules. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PrefsAndExpiryTest {

    @Test
    public void aSettingWrittenUnderOneNameIsReadUnderTheOthers() {
        Context context = RuntimeEnvironment.getApplication();
        ChannelApi channelApi = new ChannelApi();
        // ChannelUpdateListener writes the type; ChannelApi, ChannelDao and the default prefs read it
        PrefsStore.putString(context, "channel_type", "gaming2");
        assertEquals("gaming2", channelApi.readChannelType(context));
        assertEquals("gaming2", ChannelDao.loadChannelType(context));
        assertEquals("gaming2", PreferenceManager.getDefaultSharedPreferences(context).getString("channel_type", ""));
        // HomeFragment saves the list version; ChannelApi reads it to ask for changes only
        SpUtils.put(context, channelApi.channelListCacheKey(context, "gaming2"), "42");
        assertEquals("42", channelApi.readCachedChannel(context, "gaming2"));
        // ShopFragment's first-pay flag keeps its type
        PrefsUtils.put(context, "is_first_pay", false);
        assertEquals(Boolean.FALSE, PrefsUtils.get(context, "is_first_pay", true));
    }

    @Test
    public void expiryRulesAndTexts() {
        int now = (int) (System.currentTimeMillis() / 1000L);
        int inTwoDays = now + 2 * 86400 + 3 * 3600 + 30;
        int inFourDays = now + 4 * 86400;

        assertTrue(ExpireUtils.isExpired(now - 1));
        assertFalse(ExpireTimeUtils.isExpired(inTwoDays));
        // the renew window is the last three days; Home's notice shows in it and after expiry
        assertTrue(ExpireUtils.isWithinRenewWindow(inTwoDays));
        assertFalse(ExpireUtils.isWithinRenewWindow(inFourDays));
        assertFalse(ExpireUtils.isWithinRenewWindow(now - 1));
        assertTrue(ExpireTimeUtils.shouldShowExpireNotice(inTwoDays));
        assertTrue(ExpireTimeUtils.shouldShowExpireNotice(now - 1));
        assertFalse(ExpireTimeUtils.shouldShowExpireNotice(inFourDays));

        assertEquals("2天3小时", TimeFormat.formatRemaining(inTwoDays));
        assertEquals("0小时2分钟", TimeFormat.formatRemaining(now + 125));
        assertEquals("已到期", TimeFormat.formatRemaining(now - 5));
        // UserFragment passes milliseconds, the others seconds: the same date either way
        assertEquals(ExpireTimeUtils.formatDate(inFourDays), TimeFormat.formatDate(inFourDays * 1000L));
        assertEquals("01:02:05", TimeUtils.formatDuration(3725));
    }
}

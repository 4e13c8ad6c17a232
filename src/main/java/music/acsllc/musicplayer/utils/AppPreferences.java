/*
 * Wraps the app's default SharedPreferences in one shared object with typed getters and setters,
 * most tied to one fixed key and returning a default when that key is absent. Callers get the
 * object through getInstance, which builds it once from the application context. The constructor
 * keeps the wrapped store in a static field, so every instance reads and writes the same store.
 * Most setters write with apply, while the playlist backup records, the backup-new flag and the
 * last non-premium theme use commit. A few methods derive values instead of reading them directly:
 * the rating delay, premium status and per-skin unlock keys.
 */
package music.acsllc.musicplayer.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public final class AppPreferences {
    /**
     * Volatile so that a thread passing the unlocked null check in getInstance sees a fully
     * constructed object, which double-checked locking needs.
     */
    private static volatile AppPreferences instance;
    /**
     * Static and assigned only by the constructor, so all instances share one store and the most
     * recently built instance decides which wrapper they all use.
     */
    private static SharedPreferences prefs;

    public AppPreferences(Context context) {
        prefs = new com.obrobex.simplecache.a_2(PreferenceManager.getDefaultSharedPreferences(context));
    }

    public static final AppPreferences getInstance(Context context) {
        // The first check skips the lock once the instance exists; the second, inside the lock,
        // stops two threads that both saw null from each building an instance.
        if (instance == null) {
            synchronized (AppPreferences.class) {
                if (instance == null) {
                    // The application context is passed so the lookup does not depend on the
                    // lifetime of whatever Activity or Service called first.
                    instance = new AppPreferences(context.getApplicationContext());
                }
            }
        }
        return instance;
        }
    /**
     * Registers the shared wrapper itself as a change listener on the given preferences; a null
     * argument is ignored.
     */
    public void registerCacheListener(SharedPreferences prefs) {
        if (prefs == null) {
            return;
        }
        // The parameter shadows the field, so this.prefs is needed to reach the wrapper; the cast
        // holds because the constructor only ever stores that type.
        prefs.registerOnSharedPreferenceChangeListener((com.obrobex.simplecache.a_2)this.prefs);
    }

    public void addPreferenceListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        prefs.registerOnSharedPreferenceChangeListener(listener);
    }

    public boolean isAnimationsEnabled() {
        return prefs.getBoolean("toggle_animations", true);
    }

    public boolean isSystemAnimationsEnabled() {
        return prefs.getBoolean("toggle_system_animations", true);
    }

    public boolean isArtistGrid() {
        return prefs.getBoolean("toggle_artist_grid", false);
    }

    public boolean isAlbumGrid() {
        return prefs.getBoolean("toggle_album_grid", false);
    }

    public boolean isHeadphonePause() {
        return prefs.getBoolean("toggle_headphone_pause", true);
    }

    public boolean isScreenLockPlay() {
        return prefs.getBoolean("toggle_screen_lock_play", true);
    }

    public void disableScreenLockPlay() {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putBoolean("toggle_screen_lock_play", false);
        prefsEditor.apply();
    }

    public boolean isWifiOnly() {
        return prefs.getBoolean("wifi_only", false);
    }

    /**
     * Writes false rather than removing the key, which reads the same here because the default is
     * also false.
     */
    public void disableWifiOnly() {
        prefs.edit().putBoolean("wifi_only", false).apply();
    }

    public int getStartPageIndex() {
        return prefs.getInt("start_page_index", 0);
    }

    public void setStartPageIndex(int index) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putInt("start_page_index", index);
        prefsEditor.apply();
    }

    public boolean isStartPageLastOpened() {
        return prefs.getBoolean("start_page_preference_latopened", true);
    }

    private void putString2(String key, String value) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString(key, value);
        prefsEditor.apply();
    }

    public final String getArtistSortOrder() {
        return prefs.getString("artist_sort_order", "artist_key");
    }

    public final String getAlbumSortOrder() {
        return prefs.getString("album_sort_order", "album_key");
    }

    /**
     * The default holds two comma-separated terms, track and title_key, unlike the single-term
     * defaults of the other sort orders.
     */
    public final String getAlbumSongSortOrder() {
        return prefs.getString("album_song_sort_order", "track, title_key");
    }

    public void setAlbumSongSortOrder(String order) {
        putString2("album_song_sort_order", order);
    }

    public final String getSongSortOrder() {
        return prefs.getString("song_sort_order", "title_key");
    }

    public final boolean isNowPlayingTheme() {
        return prefs.getBoolean("now_playing_theme_value", false);
    }

    public void setNowPlayingTheme(boolean isNowPlayingTheme) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putBoolean("now_playing_theme_value", isNowPlayingTheme);
        prefsEditor.apply();
    }

    public boolean isAutoPlaylistShown() {
        return prefs.getBoolean("toggle_show_auto_playlist", true);
    }

    public boolean hasRatedUs() {
        return prefs.getBoolean("has_rated_us", false);
    }

    public void setHasRatedUs(boolean hasRatedUs) {
        prefs.edit().putBoolean("has_rated_us", hasRatedUs).apply();
    }

    // Doubles for the first four steps, then grows linearly; one unit is 30 minutes.
    public long getRateDelayMillis() {
        // Example: a stored count of 3 gives multiplier 2^2 = 4 and a result of 7200; count 5
        // gives 8 * 2 = 16, and count 6 gives 8 * 3 = 24, or 43200, so past 4 the multiplier rises
        // by 8 per step. The result is always the multiplier times 1800.
        long delayRateTime = getDelayRateTime();
        long multiplier = delayRateTime > 4
                ? Double.valueOf(Math.pow(2, 3) * (delayRateTime - 4 + 1)).longValue()
                : Double.valueOf(Math.pow(2, delayRateTime - 1)).longValue();
        return multiplier * 30 * 60;
    }

    private long getDelayRateTime() {
        // Defaults to 1 when never stored, so the first delay uses multiplier 1.
        long delayRateTime = prefs.getLong("delay_rate_time", 1);
        // Clamping keeps the exponent in getRateDelayMillis at 0 or more; a stored 0 would give
        // 2^-1 = 0.5, which truncates to a multiplier of 0 and a zero delay.
        if (delayRateTime < 1) {
            delayRateTime = 1;
        }
        return delayRateTime;
    }

    /**
     * Builds on the clamped value, so a stored 0 or negative count becomes 2, not 1.
     */
    public void incrementDelayRateTime() {
        prefs.edit()
                .putLong("delay_rate_time", getDelayRateTime() + 1)
                .apply();
    }

    public long getLastRateCheckTime() {
        return prefs.getLong("last_check_rate_play_time", 0);
    }

    public void setLastRateCheckTime(long time) {
        prefs.edit()
                .putLong("last_check_rate_play_time", time)
                .apply();
    }

    public long getLastAddedCutoff() {
        return prefs.getLong("last_added_cutoff", 0);
    }

    public void setLastAddedCutoff(long cutoff) {
        prefs.edit()
                .putLong("last_added_cutoff", cutoff)
                .apply();
    }

    public boolean isGesturesEnabled() {
        return prefs.getBoolean("gestures", true);
    }

    public long getInterstitialShowTime() {
        return prefs.getLong("INTERSTIAL_SHOW_TIME", 0);
    }

    public void setInterstitialShowTime(long time) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putLong("INTERSTIAL_SHOW_TIME", time);
        prefsEditor.apply();
    }

    public long getPlayingCardShowTime() {
        return prefs.getLong("Playing_Card_Show_Time", 0);
    }

    public void setPlayingCardShowTime(long time) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putLong("Playing_Card_Show_Time", time);
        prefsEditor.apply();
    }

    /**
     * Returns -1 until a language value is stored, so callers can tell an unset choice from index
     * 0.
     */
    public int getLanguage() {
        return prefs.getInt("Language", -1);
    }

    public void setLanguage(int lan) {
        prefs.edit().putInt("Language", lan).apply();
    }

    public int getStartVersion() {
        return prefs.getInt("StartVersion", 0);
    }

    public void setStartVersion(int startVersion) {
        prefs.edit().putInt("StartVersion", startVersion).apply();
    }

    public int getCurrentVersion() {
        // When nothing is stored this returns the installed version code from MusicUtils. That
        // default is computed on every call, even when the key exists, because Java evaluates the
        // argument first, and it requires AppContext to hold a context.
        return prefs.getInt("CurrentVersion", MusicUtils.getVersionCode(AppContext.getInstance().getContext()));
    }

    public void setCurrentVersion(int currentVersion) {
        prefs.edit().putInt("CurrentVersion", currentVersion).apply();
    }

    /**
     * Returns null until a tree URI has been stored.
     */
    public String getDocumentTreeUri() {
        return prefs.getString("document_tree_uri", null);
    }

    public void setDocumentTreeUri(String uri) {
        prefs.edit().putString("document_tree_uri", uri).apply();
    }

    public boolean isPremiumUser() {
        // A no-ad user counts as premium without checking the VIP flag; otherwise the VIP flag
        // decides, so NoAdUser false with VIP_User true still returns true.
        if (!isNoAdUser()) {
            return isVipUser();
        }
        return true;
    }

    public boolean isNoAdUser() {
        return prefs.getBoolean("NoAdUser", false);
    }

    public void setNoAdUser(boolean noAdUser) {
        prefs.edit().putBoolean("NoAdUser", noAdUser).apply();
    }

    public boolean isVipUser() {
        return prefs.getBoolean("VIP_User", false);
    }

    public void setVipUser(boolean vipUser) {
        prefs.edit().putBoolean("VIP_User", vipUser).apply();
    }

    public void setIgnoreShortFile(boolean enabled) {
        prefs.edit().putBoolean("ignore_short_file", enabled).apply();
    }

    public boolean isIgnoreShortFile() {
        return prefs.getBoolean("ignore_short_file", false);
    }

    public void setIgnoreShortSong(boolean ignoreShortSong) {
        prefs.edit().putBoolean("ignore_short_song", ignoreShortSong).apply();
    }

    public boolean isIgnoreShortSong() {
        return prefs.getBoolean("ignore_short_song", false);
    }

    public long getLastUserBackupPlaylist() {
        return prefs.getLong("last_user_backup_playlist", 0);
    }

    public void setLastUserBackupPlaylist(long timeInMillis) {
        // commit writes to disk synchronously on the calling thread and returns a success flag,
        // which is ignored here; the other backup and theme setters below write the same way.
        prefs.edit().putLong("last_user_backup_playlist", timeInMillis).commit();
    }

    public long getLastAutoBackupPlaylist() {
        return prefs.getLong("last_auto_backup_playlist", 0);
    }

    public void setLastAutoBackupPlaylist(long timeInMillis) {
        prefs.edit().putLong("last_auto_backup_playlist", timeInMillis).commit();
    }

    public int getLastUserBackupSongCount() {
        return prefs.getInt("last_user_backup_song_count", 0);
    }

    public void setLastUserBackupSongCount(int count) {
        prefs.edit().putInt("last_user_backup_song_count", count).commit();
    }

    public int getLastUserBackupPlaylistCount() {
        return prefs.getInt("last_user_backup_playlist_count", 0);
    }

    public void setLastUserBackupPlaylistCount(int count) {
        prefs.edit().putInt("last_user_backup_playlist_count", count).commit();
    }

    public int getLastAutoBackupSongCount() {
        return prefs.getInt("last_auto_backup_song_count", 0);
    }

    public void setLastAutoBackupSongCount(int count) {
        prefs.edit().putInt("last_auto_backup_song_count", count).commit();
    }

    public int getLastAutoBackupPlaylistCount() {
        return prefs.getInt("last_auto_backup_playlist_count", 0);
    }

    public void setLastAutoBackupPlaylistCount(int count) {
        prefs.edit().putInt("last_auto_backup_playlist_count", count).commit();
    }

    public int getLastNotPremiumTheme() {
        return prefs.getInt("last_not_premium_theme", 0);
    }

    public void setLastNotPremiumTheme(int id) {
        prefs.edit().putInt("last_not_premium_theme", id).commit();
    }

    public boolean isPlaylistBackupNew() {
        // Defaults to true, so the flag reads as set until setPlaylistBackupNew(false) is written.
        return prefs.getBoolean("playlist_backup_new", true);
    }

    public void setPlaylistBackupNew(boolean newBackup) {
        prefs.edit().putBoolean("playlist_backup_new", newBackup).commit();
    }

    public boolean isSkinPremium(int skin) {
        // The key ends in the skin's upper-case hex form from FormatUtils.toHex, so skin 255 maps
        // to skin_premium_FF and -1 to skin_premium_FFFFFFFF.
        return prefs.getBoolean("skin_premium_" + FormatUtils.toHex(skin), false);
    }

    public void unlockSkinPremium(int skin) {
        prefs.edit().putBoolean("skin_premium_" + FormatUtils.toHex(skin), true).apply();
    }

    public void lockSkinPremium(int skin) {
        // Stores false rather than removing the key; isSkinPremium returns false either way.
        prefs.edit().putBoolean("skin_premium_" + FormatUtils.toHex(skin), false).apply();
    }

    public long getPlaylistSyncTime() {
        return prefs.getLong("playlist_sync_time", 0);
    }

    public void setPlaylistSyncTime(long time) {
        prefs.edit().putLong("playlist_sync_time", time).apply();
    }

    public void setPlayerType(int playerType) {
        prefs.edit().putInt("player_type", playerType).apply();
    }

    public int getPlayerType() {
        // Player type 0 is the value PlayerBroadcastRelay tests for: it refreshes the notification
        // on queue reload only for 0, and its system player_type_change handler resets any other
        // stored value back to 0.
        return prefs.getInt("player_type", 0);
    }

    public void setPowerSavingTipHidden(boolean powerSavingTipHidden) {
        prefs.edit().putBoolean("do_not_show_power_saving_tip", powerSavingTipHidden).apply();
    }

    public boolean isPowerSavingTipHidden() {
        return prefs.getBoolean("do_not_show_power_saving_tip", false);
    }

    /**
     * 0 turns the YouTube power-saving player off; any other value lets it start.
     */
    public int getPowerSavingMode() {
        return prefs.getInt("power_saving_mode", 0);
    }

    /**
     * When the user last closed the now-playing card ad.
     */
    public void setAdClosedTime(long time) {
        prefs.edit().putLong("ad_closed_time", time).apply();
    }

}

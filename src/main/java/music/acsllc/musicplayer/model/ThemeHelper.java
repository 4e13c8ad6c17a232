/*
 * Reads and writes theme settings through the a_2 and e_2 helpers, using the theme key from
 * ThemeUtils, and caches derived colors and drawables in static fields. applyTheme,
 * applyCustomTheme and applyPrimaryTheme write their settings, then call clearCache and
 * refreshThemeStyle so the cached getters read again. getThemeColors and getPromptColors build two
 * lists once, matched by index, and updateTheme maps a theme color to its index in them.
 * loadSpecialColors must run before any of the special-color comparisons, because those colors
 * stay 0 until it does.
 */
package music.acsllc.musicplayer.model;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.content.res.AppCompatResources;
import android.text.TextUtils;
import android.util.Log;

import com.afollestad.appthemeengine.a_2;
import com.afollestad.appthemeengine.e_2;

import java.util.ArrayList;
import java.util.List;

import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.utils.Logger;
import music.acsllc.musicplayer.utils.ThemeUtils;

@SuppressWarnings("ResourceType")
public class ThemeHelper
{
	/**
	 * Indexed by theme color minus one in getThemeBackgroundRes, so the values 1 to 7 map to
	 * entries 0 to 6.
	 */
	private static int[] themeBackgrounds = {
			R.drawable.theme_bg_0,
			R.drawable.theme_bg_1,
			R.drawable.theme_bg_2,
			R.drawable.theme_bg_3,
			R.drawable.theme_bg_4,
			R.drawable.theme_bg_5,
			R.drawable.theme_bg_6,
	};

	/**
	 * Used instead below SDK 18; it lists the same drawables.
	 */
	private static int[] themeBackgroundsLegacy = {
			R.drawable.theme_bg_0,
			R.drawable.theme_bg_1,
			R.drawable.theme_bg_2,
			R.drawable.theme_bg_3,
			R.drawable.theme_bg_4,
			R.drawable.theme_bg_5,
			R.drawable.theme_bg_6,
	};

	/**
	 * Cached until clearCache resets it. -1 is the empty marker, so a result of -1 matches the
	 * marker and is fetched again on each call.
	 */
	public static int getPrimaryColor(@NonNull Context context)
	{
		if (cachedPrimaryColor == -1)
			cachedPrimaryColor = e_2.D(context, ThemeUtils.getThemeKey(context));
		return cachedPrimaryColor;
	}

	/**
	 * Same -1 caching as getPrimaryColor; getDarkColor works the same way.
	 */
	public static int getAccentColor(@NonNull Context context)
	{
		if (cachedAccentColor == -1)
			cachedAccentColor = e_2.n(context, ThemeUtils.getThemeKey(context));
		return cachedAccentColor;
	}

	public static int getDarkColor(@NonNull Context context)
	{
		if (cachedDarkColor == -1)
			cachedDarkColor = e_2.p(context, ThemeUtils.getThemeKey(context));
		return cachedDarkColor;
	}

	private static int cachedPrimaryColor = -1;
	private static int cachedAccentColor = -1;
	private static int cachedDarkColor = -1;

	private static int cachedThemeIndex = -1;

	/**
	 * Cached in the same way; isDefaultTheme, isLightTheme, isDarkTheme and isFlatToolbar read the
	 * value fresh instead.
	 */
	public static int getThemeIndex(@NonNull Context context)
	{
		if (cachedThemeIndex == -1)
			cachedThemeIndex = e_2.h(context, ThemeUtils.getThemeKey(context));
		return cachedThemeIndex;
	}

	public static int getWidgetColor(@NonNull Context context)
	{
		return getControlColor(context);
	}

	private static int[] themeColors;

	/**
	 * Built once and kept: clearCache does not reset it, so the optional entry reflects whether
	 * e_2.a returned a non-empty value on the first call.
	 */
	public static int[] getThemeColors(@NonNull Context context)
	{
		if (themeColors == null)
		{
			TypedArray ta = context.getResources().obtainTypedArray(R.array.theme_colors);
			List<Integer> colors = new ArrayList<>();
			// Index 0 is -2 and, when present, index 1 is 0. The resource colors follow, so with
			// the extra entry the first resource color sits at index 2.
			colors.add(-2); // placeholder entry
			if (!TextUtils.isEmpty(e_2.a(context, ThemeUtils.getThemeKey(context))))
				colors.add(0); // entry for the saved custom theme

			for (int i = 0; i < ta.length(); i++)
				colors.add(ta.getColor(i, 0));

			themeColors = new int[colors.size()];
			for (int i = 0; i < colors.size(); i++)
				themeColors[i] = colors.get(i);

			ta.recycle();
		}

		return themeColors;
	}

	private static int[] promptColors;

	/**
	 * Must match getThemeColors entry for entry, because applyTheme and getForegroundColor pair
	 * both arrays by index; the same condition adds the optional second entry.
	 */
	public static int[] getPromptColors(@NonNull Context context)
	{
		if (promptColors == null)
		{
			TypedArray ta = context.getResources().obtainTypedArray(R.array.theme_prompt_colors);
			List<Integer> colors = new ArrayList<>();
			colors.add(-1); // placeholder entry
			if (!TextUtils.isEmpty(e_2.a(context, ThemeUtils.getThemeKey(context))))
				colors.add(e_2.j(context, ThemeUtils.getThemeKey(context))); // control color of the saved custom theme
			for (int i = 0; i < ta.length(); i++)
				colors.add(ta.getColor(i, 0));

			promptColors = new int[colors.size()];
			for (int i = 0; i < colors.size(); i++)
				promptColors[i] = colors.get(i);

			ta.recycle();
		}

		return promptColors;
	}

	/**
	 * Finds the first index holding themeColor and applies it; an unknown color is retried as the
	 * value 1. Example: with lists {-2, 0, c1, c2}, passing c2 applies index 3.
	 */
	public static void updateTheme(@NonNull Context context, int themeColor)
	{
		Log.e("ThemeInfo", "Update theme:" + themeColor);
		// Negative colors, such as the -2 placeholder, flush the logger before the theme changes.
		if (themeColor < 0)
			Logger.getInstance(context).flush();

		int[] themeColors = getThemeColors(context);
		int idx = -1;
		for (int i = 0; i < themeColors.length; i++)
		{
			if (themeColors[i] == themeColor)
			{
				idx = i;
				break;
			}
		}

		if (idx < 0)
			updateTheme(context, 1);
		else
			applyTheme(context, idx);
	}

	/**
	 * Example: themeColor 3 gives index 2 and theme_bg_2; 0, negatives and anything above 7 give
	 * 0.
	 */
	public static int getThemeBackgroundRes(int themeColor)
	{
		int idx = themeColor - 1;
		if (idx < 0 || idx >= themeBackgrounds.length)
			return 0;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
			return themeBackgrounds[idx];
		else
			return themeBackgroundsLegacy[idx];
	}

	/**
	 * idx is bounds-checked against themeColors only, so promptColors must be at least as long.
	 * The raw list value decides the background, icons and tone set, while resolveColor's result
	 * is what goes to the editor's d call.
	 */
	public static void applyTheme(@NonNull Context context, int idx)
	{
		int[] themeColors = getThemeColors(context);
		int[] promptColors = getPromptColors(context);
		if (idx < 0 || idx >= themeColors.length)
			return;
		int oldColor = themeColors[idx];
		int color = resolveColor(oldColor);

		e_2 editor = a_2.a(context, ThemeUtils.getThemeKey(context));
		editor.o(promptColors[idx])
							.b(themeColors[idx])
							.d(color);

    boolean isLightTint = false;
		// Values 1 to 7 are the background-image entries: they get a drawable from
		// getThemeBackgroundRes and the light tone set below.
		switch (oldColor)
		{
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
				editor.p(getThemeBackgroundRes(oldColor));
        isLightTint = true;
				break;
		}

    // Set first as the default, then replaced only for the special white color.
    editor.s(R.drawable.ic_playlist_add_confirm_white); // default
		if (oldColor == specialWhiteColor) // white
		{
			editor.r(R.drawable.ic_action_ads_white);
			editor.s(R.drawable.ic_playlist_add_confirm);
		}
		else if (oldColor == specialYellow || oldColor == specialYellow2) // yellow
			editor.r(R.drawable.ic_action_ads_yellow);
		else
			editor.r(R.drawable.ic_action_ads_common);

		// The bitmap tab color and the light-tint themes write 0 to i and j; every other theme
		// writes 1.
		if (oldColor == tabBgBmpColor || isLightTint) // bmp tabs bg or background image theme
		{
			editor.i(0)
				.j(0);
		}
		else
		{
			editor.i(1)
				.j(1);
		}

		// adjust other tones depending on tint
		if (isLightTint)
		{
			editor.f(R.color.color_light_title)
				.h(R.color.color_light_content)
				.q(R.color.theme_tint_color_light)
				.l(R.color.color_light_title)
				.n(R.color.color_light_title);
		}
		else // dark tint
		{
			editor.f(R.color.color_dark_title)
				.h(R.color.color_dark_content)
				.q(R.color.theme_tint_color_dark)
				.l(R.color.ate_navigationview_normalicon_light)
				.n(R.color.color_dark_title);
		}

		editor.b();

		// These run after the editor chain so that cached colors, drawables and cachedThemeStyle
		// are read again on next use.
		clearCache();
		refreshThemeStyle(context);
	}

	/**
	 * Resets every -1 cache and the checked and unchecked drawables, but not themeColors,
	 * promptColors or cachedThemeStyle; cachedThemeStyle is reloaded by refreshThemeStyle instead.
	 */
	public static void clearCache()
	{
		cachedPrimaryColor = -1;
		cachedAccentColor = -1;
		cachedDarkColor = -1;
		cachedThemeIndex = -1;
		cachedIconColor = -1;
		checkedDrawable = null;
		uncheckedDrawable = null;
	}

	public static boolean isDefaultTheme(@NonNull Context context)
	{
		return e_2.h(context, ThemeUtils.getThemeKey(context)) == 0;
	}

	public static boolean isLightTheme(@NonNull Context context)
	{
		int themeIdx = e_2.h(context, ThemeUtils.getThemeKey(context));
		return (themeIdx >= 0 && themeIdx < 0x08);
	}

	public static boolean isDarkTheme(@NonNull Context context)
	{
		int themeIdx = e_2.h(context, ThemeUtils.getThemeKey(context));
		return isDarkThemeIndex(themeIdx);
	}

	/**
	 * Builds a fresh list of 14 fixed colors on each call, so a caller can change it without
	 * affecting others.
	 */
	public static List<Integer> getPlaylistColors()
	{
		List<Integer> colors = new ArrayList<>();
		colors.add(Color.parseColor("#FFFFA000"));
		colors.add(Color.parseColor("#FFF57C00"));
		colors.add(Color.parseColor("#FFF44336"));
		colors.add(Color.parseColor("#FFE91E63"));
		colors.add(Color.parseColor("#FFC2185B"));
		colors.add(Color.parseColor("#FFB8C500"));
		colors.add(Color.parseColor("#FF8BC34A"));
		colors.add(Color.parseColor("#FF00BCD4"));
		colors.add(Color.parseColor("#FF2CA79C"));
		colors.add(Color.parseColor("#FF2196F3"));
		colors.add(Color.parseColor("#FF3F51B5"));
		colors.add(Color.parseColor("#FF9C27B0"));
		colors.add(Color.parseColor("#FF313638"));
		colors.add(Color.parseColor("#FF242431"));

		return colors;
	}

	/**
	 * Writes 0 as the theme color, the same value getThemeColors lists for the saved custom theme.
	 * topTabBgColor fills three color slots, and the light tone set is used.
	 */
	public static void applyCustomTheme(@NonNull Context context, int topTabBgColor, String name, int bottomTabBgColor, int navigationBgColor, int controlColor)
	{
		a_2.a(context, ThemeUtils.getThemeKey(context))
			.b(0)
			.o(topTabBgColor)
			.d(topTabBgColor)
			.t(topTabBgColor)
			.w(controlColor)
			.i(0)
			.j(0)
			.a(name)
			.u(navigationBgColor)
			.v(bottomTabBgColor)
			.f(R.color.color_light_title)
			.h(R.color.color_light_content)
			.q(R.color.theme_tint_color_light)
			.l(R.color.color_light_title)
			.n(R.color.color_light_title)
			.b();

		clearCache();
		refreshThemeStyle(context);
	}

	private static Drawable checkedDrawable, uncheckedDrawable;

	/**
	 * Loaded once and tinted with SRC_ATOP using e_2.j for the theme key, so the icon keeps its
	 * alpha shape but takes that color; clearCache drops it so the next theme tints it again.
	 */
	public static Drawable getCheckedDrawable(@NonNull Context context)
	{
		if (checkedDrawable == null)
		{
			String themeName = ThemeUtils.getThemeKey(context);
			checkedDrawable = AppCompatResources.getDrawable(context, R.drawable.ic_playlist_add_checked);
			checkedDrawable.setColorFilter(e_2.j(context, themeName), PorterDuff.Mode.SRC_ATOP);
		}
		return checkedDrawable;
	}

	/**
	 * Same lazy load and tint as getCheckedDrawable.
	 */
	public static Drawable getUncheckedDrawable(@NonNull Context context)
	{
		if (uncheckedDrawable == null)
		{
			String themeName = ThemeUtils.getThemeKey(context);
			uncheckedDrawable = AppCompatResources.getDrawable(context, R.drawable.ic_playlist_add_unchecked);
			uncheckedDrawable.setColorFilter(e_2.j(context, themeName), PorterDuff.Mode.SRC_ATOP);
		}
		return uncheckedDrawable;
	}

	/**
	 * Not cached, unlike getAccentColor, which makes the same e_2.n call.
	 */
	public static int getPrimaryTextColor(@NonNull Context context)
	{
		return e_2.n(context, ThemeUtils.getThemeKey(context));
	}

	private static int cachedIconColor = -1;

	/**
	 * Follows the same -1 cache rule and is reset by clearCache; getWidgetColor returns this value
	 * too.
	 */
	public static int getControlColor(@NonNull Context context)
	{
		if (cachedIconColor == -1)
			cachedIconColor = e_2.j(context, ThemeUtils.getThemeKey(context));
		return cachedIconColor;
	}

	/**
	 * Reads e_2.d for the theme key, then writes it into the o and d slots with theme value 0 and
	 * the light tone set.
	 */
	public static void applyPrimaryTheme(@NonNull Context context)
	{
		int primaryColor = e_2.d(context, ThemeUtils.getThemeKey(context));
		a_2.a(context, ThemeUtils.getThemeKey(context))
			.b(0)
			.o(primaryColor)
			.d(primaryColor)
			.i(0)
			.j(0)
			.f(R.color.color_light_title)
			.h(R.color.color_light_content)
			.q(R.color.theme_tint_color_light)
			.l(R.color.color_light_title)
			.n(R.color.color_light_title)
			.b();

		clearCache();
		refreshThemeStyle(context);
	}

	/**
	 * All 0 until loadSpecialColors runs, so the comparisons in applyTheme, resolveColor,
	 * isLightTint and isFlatToolbar depend on it being called first.
	 */
	private static int alertYellow;
	public static int specialWhiteColor;
	private static int specialYellow;
	private static int specialYellow2;
	public static int tabBgWhiteColor;
	public static int tabBgBmpColor;
	public static int lightTintColor;
	private static int tintDarkColor;

	/**
	 * Also seeds defaultTabTextColor and tabTextColor, then calls refreshThemeStyle, so
	 * cachedThemeStyle is valid afterwards.
	 */
	public static void loadSpecialColors(@NonNull Context context)
	{
		alertYellow = ContextCompat.getColor(context, R.color.alert_theme_yellow);
		specialWhiteColor = ContextCompat.getColor(context, R.color.special_theme_white);
		specialYellow = ContextCompat.getColor(context, R.color.special_theme_yellow);
		specialYellow2 = ContextCompat.getColor(context, R.color.special_theme_yellow2);
		tabBgWhiteColor = ContextCompat.getColor(context, R.color.special_theme_tab_bg_white);
		tabBgBmpColor = ContextCompat.getColor(context, R.color.special_theme_tab_bg_bmp);
		lightTintColor = ContextCompat.getColor(context, R.color.theme_tint_color_light);
		tintDarkColor = ContextCompat.getColor(context, R.color.theme_tint_color_dark);
		defaultTabTextColor = lightTintColor;
		tabTextColor = tintDarkColor;

		refreshThemeStyle(context);
	}

	/**
	 * Theme color of the default theme (see isDefaultTheme).
	 */
	public static final int defaultPrimaryColor = 0;
	/**
	 * Unselected tab text: the tint of the light tone set on the default theme, of the dark set on
	 * the others. 0 until loadSpecialColors runs.
	 */
	public static int defaultTabTextColor;
	/**
	 * Dark-tint text color, set from the dark tint resource by loadSpecialColors; 0 before then.
	 */
	public static int tabTextColor;

	/**
	 * The prompt color that sits at the same index as themeColor in getThemeColors. A color that is
	 * not listed, or lists not built yet, gives the color itself.
	 */
	public static int getForegroundColor(int themeColor)
	{
		if (themeColors != null && promptColors != null)
		{
			for (int i = 0; i < themeColors.length && i < promptColors.length; i++)
			{
				if (themeColors[i] == themeColor)
					return promptColors[i];
			}
		}
		return themeColor;
	}

	/**
	 * True for the themes whose toolbar applyTheme, applyCustomTheme and applyPrimaryTheme make
	 * transparent (mode 0): theme 0, the background-image themes 1 to 7 and the bitmap tab color.
	 */
	public static boolean isFlatToolbar(@NonNull Context context)
	{
		// The stored theme value is compared both as an index (0 to 7) and as a color
		// (tabBgBmpColor).
		int themeColor = e_2.h(context, ThemeUtils.getThemeKey(context));
		return (themeColor >= 0 && themeColor <= 7) || themeColor == tabBgBmpColor;
	}

	private static int cachedThemeStyle = 0;

	public static void refreshThemeStyle(@NonNull Context context)
	{
		// Same e_2.D lookup as getPrimaryColor, but kept separately and not reset by clearCache.
		cachedThemeStyle = e_2.D(context, ThemeUtils.getThemeKey(context));
	}

	/**
	 * Example: resolveColor(3) and resolveColor(specialWhiteColor) give alertYellow; any other
	 * color comes back unchanged.
	 */
	public static int resolveColor(int color)
	{
		switch (color)
		{
			// background image themes and the white theme use the alert color
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
	            return alertYellow;
			default:
				return color == specialWhiteColor ? alertYellow : color;
		}
	}

	/**
	 * Without a Context the theme name is null, and the tint comes from cachedThemeStyle.
	 */
	public static int getDefaultSongIcon(@Nullable Context context, boolean background)
	{
		if (context != null)
			return getDefaultSongIconForTheme(context, ThemeUtils.getThemeKey(context), background);
		else
			return getDefaultSongIconForTheme(null, null, background);
	}

	public static int getDefaultSongIconForTheme(@Nullable Context context, String themeName, boolean background)
	{
	  return getSongIconRes(context, themeName, background, false);
	}

	/**
	 * Example: with context null and cachedThemeStyle equal to lightTintColor, the result is true;
	 * when a Context is given, the value is read fresh for themeName.
	 */
	public static boolean isLightTint(@Nullable Context context, String themeName)
  {
    int currentTint = cachedThemeStyle;
    if (context != null)
      currentTint = e_2.D(context, themeName);

    return currentTint == lightTintColor;
  }

	/**
	 * A light tint picks the blurred favourite or the transparent song icon, otherwise the white
	 * favourite or the plain song icon; my_favourite is checked before background.
	 */
	public static int getSongIconRes(@Nullable Context context, String themeName, boolean background, boolean my_favourite)
  {
    if (isLightTint(context, themeName))
    {
      if (my_favourite)
      {
        return R.drawable.ic_my_favourite_blur;
      }
    	else if (background)
			{
				return R.drawable.ic_default_transparent_song_icon;
			}
      else
      {
        return R.drawable.ic_default_transparent_song_icon;
      }
    }
    else
    {
      if (my_favourite)
      {
        return R.drawable.ic_my_favourite_white;
      }
      else if (background)
			{
				return R.drawable.ic_default_song_icon;
			}
      else
      {
        return R.drawable.ic_default_song_icon;
      }
    }
  }

	/**
	 * Light themes, indices 0 to 7 as isLightTheme counts them, get the transparent album icon;
	 * getArtistIcon follows the same rule.
	 */
	public static int getAlbumIcon(@NonNull Context context)
	{
		if (isLightTheme(context))
		{
			return R.drawable.ic_albums_transparent_icon;
		}
		else
		{
			return R.drawable.ic_albums_icon;
		}
	}

	public static int getArtistIcon(@NonNull Context context)
	{
		if (isLightTheme(context))
		{
			return R.drawable.ic_artists_transparent_icon;
		}
		else
		{
			return R.drawable.ic_artists_icon;
		}
	}

	/**
	 * Only indices 4, 5, 6 and 7 return true; isDarkTheme passes the stored index here.
	 */
	public static boolean isDarkThemeIndex(int idx)
	{
		return (idx == 4 || idx == 5 || idx == 6 || idx == 7);
	}
}

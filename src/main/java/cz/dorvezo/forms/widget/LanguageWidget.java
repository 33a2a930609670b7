/*
 * A selection list of display languages whose stored value is a language tag. The candidates come
 * from the "value" tags in the JSON "languages" array or, when that array is absent, from all
 * available locales sorted by tag. Only candidates that are also in the supported set are kept, in
 * candidate order. Position 0 holds a null entry meaning automatic, which is labelled with the
 * system default locale's name and stored as an empty string.
 */
package cz.dorvezo.forms.widget;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.R;
import cz.dorvezo.util.LocaleUtil;
import cz.dorvezo.util.Types;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class LanguageWidget extends BaseSelect {

  public static class Attributes extends BaseSelect.Attributes {

    public static final String LANGUAGES = "languages";
  }

  private static final Log LOG = Widget.createLog(LanguageWidget.class);

  protected final List<Locale> mLocales;

  public LanguageWidget(Json.Dict dict) {
    super(LOG, dict);

    Json.Array jsonLocales = dict == null ? null : Types.asArray(dict.get(Attributes.LANGUAGES));

    mLocales = mergeLocales(loadSupportedLocales(),
            jsonLocales != null
                    ? loadJsonLocales(jsonLocales)
                    : LocaleUtil.getAvailableLocales().stream()
                    .sorted(Comparator.comparing(Locale::toLanguageTag))
                    .collect(Collectors.toList()));

    // The null entry shifts every real locale one position down, so list positions and title
    // positions stay aligned.
    mLocales.add(0, null);

    mTitles = formatLocales(mLocales);
  }

  @Override
  protected void onItemSelected(int position) {
    Locale locale = mLocales.get(position);
    // Choosing the automatic entry stores an empty string.
    super.valueChanged(locale == null ? "" : locale.toLanguageTag());
  }

  @Override
  protected int getItemPositionByValue(Object value) {
    for (int i = 0; i < mLocales.size(); i++) {
      Locale locale = mLocales.get(i);
      // Locales are matched by their tag. A stored "" or an unknown tag matches nothing and falls
      // back to position 0, the automatic entry.
      if (locale == null && value == null || locale != null && locale.toLanguageTag().equals(value)) {
        return i;
      }
    }

    return 0;
  }

  private List<String> formatLocales(List<Locale> locales) {
    Objects.requireNonNull(locales, "locales are null");

    return locales.stream()
      .map(l -> {
        if (l == null) {
          Locale defaultSystemLocale = LocaleUtil.getDefaultSystemLocale();
          return AndroidUtil.getResources().getString(R.string.value_auto, defaultSystemLocale.getDisplayName(defaultSystemLocale));
        } else {
          // Each real locale is labelled with a country flag and its name in its own language, so
          // German appears as "Deutsch".
          return LocaleUtil.getCountryFlagForMajorLanguage(l) + " " + l.getDisplayName(l);
        }
      })
      .collect(Collectors.toList());
  }

  private List<Locale> mergeLocales(Set<Locale> supportedLocales, List<Locale> enabledLocales) {
    Objects.requireNonNull(supportedLocales, "supportedLocales are null");
    Objects.requireNonNull(enabledLocales, "enablesLocales are null");
    // The supported set only filters the list. The order comes from the enabled list.
    return enabledLocales.stream()
      .filter(supportedLocales::contains)
      .collect(Collectors.toList());

  }

  private List<Locale> loadJsonLocales(Json.Array arr) {
    Objects.requireNonNull(arr, "arr is null");
    // Entries that are not dictionaries, have no string "value", or hold a tag that LocaleUtil
    // rejects are dropped.
    return arr.stream()
      .map(Json::asDict)
      .filter(Objects::nonNull)
      .map(d -> d.get("value"))
      .map(Types::getString)
      .filter(Objects::nonNull)
      .map(Locale::forLanguageTag)
      .filter(LocaleUtil::isValid)
      .collect(Collectors.toList());
  }

  private Set<Locale> loadSupportedLocales() {
    return AndroidUtil.stringsLoader.getSupportedLocales();
  }
}

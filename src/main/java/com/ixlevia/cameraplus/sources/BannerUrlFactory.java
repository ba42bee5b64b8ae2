/*
 * Builds banner, item and preview URLs under the content host's base URL; banner paths gain a
 * language folder for localized packs.
 */
package com.ixlevia.cameraplus.sources;

import com.ixlevia.photostudio.utils.ClipartPackManager;
import com.ixlevia.photostudio.data.Pack;
import com.ixlevia.photostudio.sources.ContentHost;
import com.ixlevia.photostudio.sources.MiniatureSource;

import java.util.Locale;

public class BannerUrlFactory implements MiniatureSource {
	private static String getLanguagePrefix() {
        String prefix = "";
        Locale deviceLocale = Locale.getDefault();
        String deviceLang = deviceLocale.getLanguage();
        // Checks six languages in turn; a match gives its folder, so a French device gets fr/, and
        // any other language gets an empty prefix.
        String lang = new Locale("de").getLanguage();
        if (deviceLang.equals(lang)) {
        	prefix = "de/";
        } else {
            lang = new Locale("es").getLanguage();
            if (deviceLang.equals(lang)) {
            	prefix = "es/";
            } else {
                lang = new Locale("fr").getLanguage();
                if (deviceLang.equals(lang)) {
                	prefix = "fr/";
                } else {
                    lang = new Locale("it").getLanguage();
                    if (deviceLang.equals(lang)) {
                    	prefix = "it/";
                    } else {
                        lang = new Locale("pt").getLanguage();
                        if (deviceLang.equals(lang)) {
                        	prefix = "pt/";
                        } else {
                            lang = new Locale("ru").getLanguage();
                            if (deviceLang.equals(lang)) {
                            	prefix = "ru/";
                            }
                        }
                    }
                }
            }
        }
        
        return prefix;
    }

	@Override
	public String getTitle(Pack pack) {
		// Example: a localized pack named x on a German device gives the base URL plus
		// ps_banners/de/x.jpg; a pack that is not localized never gets a folder.
		boolean isShop = ClipartPackManager.isLocalized(pack.getSize());
		return ContentHost.getBaseUrl() + "ps_banners/" + (isShop ? getLanguagePrefix() : "") + pack.getName() + ".jpg";
	}

	@Override
	public String[] getItemNames() {
		// Three entries, each the bare base URL.
		return new String[] { ContentHost.getBaseUrl(), ContentHost.getBaseUrl(), ContentHost.getBaseUrl() };
	}

	@Override
	public String getSectionName() {
		return ContentHost.getBaseUrl() + "previews/";
	}
}

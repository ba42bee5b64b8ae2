/*
 * Keeps saved text styles (text cookies) as a JSON array in a file in the app data directory,
 * mirrored by an in-memory table keyed by cookie id. The single instance loads the file once when
 * created. Each add or remove reads the file again, rewrites it in full through saveCookies, then
 * updates the table, so both change together. Readers get new Vectors sorted most-recently-used
 * first. A lazily built Gson with custom adapters does all conversion between cookies and JSON.
 */
package com.ixlevia.photostudio.utils;

import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.data.Pack;
import com.ixlevia.photostudio.data.TextCookie;
import com.ixlevia.photostudio.visual.components.TextPathDetails;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class TextCookieStorage {
	private static TextCookieStorage instance;
    private String dataDir;

    private Hashtable<Long, TextCookie> cookies;
    private Gson gson;

    /**
     * A failure to get the data directory is only printed, and loading still runs.
     */
    private TextCookieStorage() {
    	cookies = new Hashtable<Long, TextCookie>();
        try {
            dataDir = FileIOTools.getDataDir(ServiceLocator.getContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        loadCookies();
    }

    /**
     * Created lazily on the first call, which also loads the file.
     */
    public static TextCookieStorage getInstance() {
        if (instance == null) {
            instance = new TextCookieStorage();
        }
        return instance;
    }

	/**
	 * Sorts newest first: for last-used values 100 and 200 the delta is -100, so 1 is returned and
	 * the 200 cookie comes first.
	 */
	private Comparator<TextCookie> recentComparator = new Comparator<TextCookie>() {
		public int compareByLastUsed(TextCookie lhs, TextCookie rhs) {
			long delta = lhs.getLastUsed() - rhs.getLastUsed();
			return delta < 0 ? 1 : (delta > 0 ? -1 : 0);
		}

		@Override
		public int compare(TextCookie lhs, TextCookie rhs) {
			return compareByLastUsed(lhs, rhs);
		}
	};

    /**
     * Keeps the first cookie met for each style, in table order, and drops later ones whose style
     * is equal. Visibility filtering is not applied.
     */
    private Vector<TextCookie> getUniqueStyles() {
    	boolean exists;
    	Vector<TextCookie> v = new Vector<TextCookie>();
        for (TextCookie cookie : cookies.values()) {
            exists = false;
            for (TextCookie existingCookie : v) {
                if (existingCookie.isStyleEqual(cookie)) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                v.add(cookie);
            }
        }
    	return v;
    }
    
    /**
     * Writes the parsed array straight back. A missing or unreadable file becomes an empty array,
     * so an empty file is created before the table is filled.
     */
    private void loadCookies() {
    	TextCookie[] listCookies = readCookies();
    	if (listCookies == null) {
    		listCookies = new TextCookie[0];
    	}
    	saveCookieArray(listCookies);
    	for (TextCookie textCookie : listCookies) {
            putCookie(textCookie);
    	}
    }

    /**
     * With filtering on, drops cookies whose font id is in the list returned by getFavoriteIds.
     * With it off, all cached cookies are returned.
     */
    public Vector<TextCookie> getCookiesFiltered(boolean filterByVisibility) {
        List<Integer> hiddenFontIds = ServiceLocator.getStartup().getFavoriteIds();
        Vector<TextCookie> v = new Vector<TextCookie>();
        for (TextCookie textCookie : cookies.values()) {
            if (!filterByVisibility || !hiddenFontIds.contains(textCookie.getFontId())) {
                v.add(textCookie);
            }
        }
        return v;
    }

	/**
	 * When uniqueStylesOnly is true, filterByVisibility is ignored.
	 */
	public Vector<TextCookie> getSortedCookies(boolean uniqueStylesOnly, boolean filterByVisibility) {
		Vector<TextCookie> v;
		if (uniqueStylesOnly) {
			v = new Vector<TextCookie>(getUniqueStyles());
		} else {
            v = getCookiesFiltered(filterByVisibility);
		}
		Collections.sort(v, recentComparator);
		return v;
	}

    /**
     * A cookie with an id already in the table replaces the old entry.
     */
    public void putCookie(TextCookie cookie) {
        synchronized (this) {
            cookies.put(cookie.getId(), cookie);
        }
    }

    /**
     * Both bounds are inclusive and apply to cookie ids. Any exception is swallowed, so a failed
     * removal leaves no trace.
     */
    public void removeCookiesInIdRange(int fromId, int toId) {
        try {
			ArrayList<Long> cookiesToRemoveIds = new ArrayList<Long>();
			for (TextCookie textCookie : cookies.values()) {
                long textCookieId = textCookie.getId();
				if (textCookieId >= fromId && textCookieId <= toId) {
					cookiesToRemoveIds.add(textCookie.getId());
				}
			}
			if (cookiesToRemoveIds.size() > 0) {
				removeCookies(cookiesToRemoveIds);
                // After fonts are removed, a stored TEXT_EDITOR_FONT at or above the font count is
                // reset to 0.
                if (ServiceLocator.getResourceLoader().getIntOrZero("TEXT_EDITOR_FONT") >= ServiceLocator.getStartup().getFontCount()) {
                    ServiceLocator.getResourceLoader().putLong("TEXT_EDITOR_FONT", 0);
                }
			}
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Removes cookies whose texture id lies in the inclusive range. Only when at least one goes
     * does it clear the substrate and background texture settings, and only if their pack is found
     * and not downloading.
     */
    public void removeCookiesByTextureId(int fromId, int toId) {
    	ArrayList<Long> cookiesToRemoveIds = new ArrayList<Long>();
        for (TextCookie textCookie : cookies.values()) {
            int textureId = textCookie.getTextureId();
            if (textureId >= fromId && textureId <= toId) {
            	cookiesToRemoveIds.add(textCookie.getId());
            }
        }
        if (cookiesToRemoveIds.size() > 0) {
        	removeCookies(cookiesToRemoveIds);
                        
            // Deleting substrate
            if (ServiceLocator.getResourceLoader().contains("TEXT_EDITOR_SUBSTRATE_TEXTURE_ID")) {
                int textureId = ServiceLocator.getResourceLoader().getIntOrZero("TEXT_EDITOR_SUBSTRATE_TEXTURE_ID");
                // Here -1 means no substrate, which is also the value written back below.
                if (textureId != -1) {
                    String packPath = TextureManager.getInstance().getPackPath(textureId);
                    Pack pack = ServiceLocator.getStoreRegistry().findPack((Object) packPath);
                    if (pack != null && !pack.isDownloading()) {
                        ServiceLocator.getResourceLoader().putLong("TEXT_EDITOR_SUBSTRATE_TEXTURE_ID", -1);
                    }
                }
            }
            
            // Deleting Background
            int textureId = ServiceLocator.getResourceLoader().getIntOrZero("COLLAGE_PICFRAMES_TEXTURE_ID2");
            String packPath = TextureManager.getInstance().getPackPath(textureId);
            Pack pack = ServiceLocator.getStoreRegistry().findPack((Object) packPath);
            if (pack != null && !pack.isDownloading()) {
                ServiceLocator.getResourceLoader().putLong("COLLAGE_PICFRAMES_TEXTURE_ID2", 0);
            }
        }
    }

    /**
     * Touches only the table, never the file.
     */
    private void removeFromCache(long cookieId) {
        cookies.remove(cookieId);
    }

    /**
     * The list is sorted newest first, so its last element is the least recently used cookie.
     */
    private void trimOldest() {
        Vector<TextCookie> v = getSortedCookies(false, false);
        if (v.size() > 0) {
            removeCookie(v.lastElement().getId());
        }
    }

	/**
	 * Works from the file, not the table. Entries with the same style and text leave both, the
	 * cookie is stamped as last used, and its id is set to that value, so id and sort key match.
	 * It is then appended, saved and cached.
	 */
	public void addCookie(TextCookie cookie) {
		TextCookie[] listCookies = getInstance().readCookies();
		try {
			if (listCookies == null) {
				listCookies = new TextCookie[0];
			}
			List<TextCookie> newCookies = new ArrayList<TextCookie>();
			newCookies.addAll(Arrays.asList(listCookies));

			// Remove cookies with the same style and text
			Iterator<TextCookie> i = newCookies.iterator();
			while (i.hasNext()) {
				TextCookie existingCookie = i.next();
				if (existingCookie.isSameStyleAndText(cookie)) {
					removeFromCache(existingCookie.getId());
					i.remove();
				}
			}

			// Applying as last used
			cookie.setLastUsed();
            // Set id
            cookie.setId(cookie.getLastUsed());
			newCookies.add(cookie);

			saveCookies(newCookies);
			putCookie(cookie);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Reducing number of text styles
        if (cookies.size() > 49) {
            trimOldest();
		}
	}

    /**
     * If the file can't be read, it is left as it is, but the cookie still leaves the table.
     */
    public void removeCookie(long cookieId) {
        List<TextCookie> newCookies = new ArrayList<TextCookie>();
        TextCookie[] listCookies = readCookies();
        if (listCookies != null) {
            for (TextCookie textCookie : listCookies) {
                if (textCookie.getId() != cookieId) {
                    newCookies.add(textCookie);
                }
            }
            saveCookies(newCookies);
        }
        removeFromCache(cookieId);
    }

    /**
     * The long id is boxed to Long, so indexOf matches by value. Ids are dropped from the table
     * only when found in the file, so an unreadable file changes nothing.
     */
    private void removeCookies(ArrayList<Long> indexes) {
        List<TextCookie> newCookies = new ArrayList<TextCookie>();
        TextCookie[] listCookies = readCookies();
        if (listCookies != null) {
            for (TextCookie textCookie : listCookies) {
                long id = textCookie.getId();
                if (indexes.indexOf(id) == -1) {
                    newCookies.add(textCookie);
                } else {
                    removeFromCache(id);
                }
            }
            saveCookies(newCookies);
        }
    }

    public String getFilePath() {
    	return dataDir + File.separatorChar + "text_cookies.txt";
    }

    public boolean isEmpty() {
        return cookies.isEmpty();
    }

    /**
     * Reads available() bytes in one read. Any failure, including a missing file, returns null,
     * and callers treat null as empty. Empty content also parses to null.
     */
    public TextCookie[] readCookies() {
        InputStream fIn = null;
        try {
            fIn = new FileInputStream(getFilePath());
            byte[] byteArray = new byte[fIn.available()];
            fIn.read(byteArray);
            String json = new String(byteArray, "UTF-8");
            return getGson().fromJson(json, TextCookie[].class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            FileIOTools.close(fIn);
        }
    }
    
    public void saveCookieArray(TextCookie[] cookies) {
    	List<TextCookie> newCookies = new ArrayList<TextCookie>();
    	newCookies.addAll(Arrays.asList(cookies));
    	saveCookies(newCookies);	
	}

	/**
	 * Overwrites the whole file. IO errors are printed but not passed on, so callers can't tell a
	 * save failed.
	 */
	public void saveCookies(List<TextCookie> cookies) {
		FileWriter writer = null;
		try {
		  	String json = getGson().toJson(cookies);
			writer = new FileWriter(getFilePath());
			writer.write(json);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			FileIOTools.close(writer);
		}
    }

    /**
     * Built on first use and reused. The adapters handle text path cookies, shape and draw types,
     * and Uri fields.
     */
    public Gson getGson() {
        if (gson == null) {
            gson = new GsonBuilder().enableComplexMapKeySerialization().
                    registerTypeAdapter(TextPathDetails.TextPathCookie.class, new TextPathDetails.TextPathDeSerializer()).
                    registerTypeAdapter(DrawFigureBgHelper.ShapeType.class, new DrawFigureBgHelper.ShapeTypeAdapter()).
                    registerTypeAdapter(DrawFigureBgHelper.DrawType.class, new DrawFigureBgHelper.DrawTypeAdapter()).
                    registerTypeAdapter(Uri.class, new UriDeSerializer()).
                    create();
        }
        return gson;
    }
}

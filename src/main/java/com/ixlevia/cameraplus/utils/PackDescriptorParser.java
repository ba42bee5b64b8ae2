/*
 * Reads a pack's XML descriptor from the app assets into a ChunkInfo: the pack element fills two
 * counters and each file element adds a name and size. Any exception while opening or parsing is
 * logged and whatever was filled so far is returned instead.
 */
package com.ixlevia.cameraplus.utils;

import android.content.Context;
import android.util.Xml;

import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.data.Pack;
import com.ixlevia.photostudio.utils.EffectConstants;
import com.ixlevia.photostudio.utils.FileIOTools;
import com.ixlevia.photostudio.utils.Logger;
import com.ixlevia.photostudio.utils.packs.ChunkInfo;

import java.io.InputStream;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;

public class PackDescriptorParser {

    public ChunkInfo parsePackDescriptor(Pack pack) {
        ChunkInfo chunkInfo = new ChunkInfo();
        Context context = ServiceLocator.getContext();
        InputStream is = null;
        try {
            // The asset name joins the pack size with an hr suffix when the store registry reports
            // high resolution: size 3 opens pack_descriptors/pack3hr.xml or
            // pack_descriptors/pack3.xml.
            String suffix = ServiceLocator.getStoreRegistry().isHighResolution(pack.getSize()) ? "hr" : "";
	        is = context.getAssets().open("pack_descriptors/pack" + pack.getSize()
                    + suffix + ".xml");
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(is, null);

            Vector<PackFile> files = new Vector<PackFile>();

            PackFile packFile = null;
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String name = parser.getName();
                switch (eventType) {
                case XmlPullParser.START_TAG:
                    if (name.equalsIgnoreCase("pack")) {
                        // The id attribute goes to count and size to index; a missing attribute
                        // makes parseInt throw and ends parsing.
                        chunkInfo.count = Integer.parseInt(parser.getAttributeValue(null, "id"));
                        chunkInfo.index = Integer.parseInt(parser.getAttributeValue(null, "size"));
                    } else if (name.equalsIgnoreCase("file")) {
                        packFile = new PackFile();
                        packFile.size = Integer.parseInt(parser.getAttributeValue(null, "size"));
                        packFile.name = parser.getAttributeValue(null, "name");
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if (name.equalsIgnoreCase("file")) {
                        // A file entry is kept only when its end tag is reached, so entries appear
                        // in document order.
                        files.addElement(packFile);
                    }
                    break;
                }
                eventType = parser.next();
            }

            // names and sizes are parallel arrays; with no file elements both are left unset.
            if (files.size() > 0) {
                chunkInfo.names = new String[files.size()];
                chunkInfo.sizes = new int[files.size()];
                for (int i = 0; i < files.size(); i++) {
                    chunkInfo.names[i] = files.elementAt(i).name;
                    chunkInfo.sizes[i] = files.elementAt(i).size;
                }
            }
        } catch (Exception e) {
        		Logger.logException(e);
        		if (EffectConstants.enabled) {
        			System.out.println("::::Error in pack parser: " + e);
        		}
        } finally {
        		FileIOTools.close(is);
        }
        return chunkInfo;
    }

    /**
     * Holds one file element's attributes until they are copied into ChunkInfo.
     */
    static class PackFile {
        public String name;
        public int size;
    }
}

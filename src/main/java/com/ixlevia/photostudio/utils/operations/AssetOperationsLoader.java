/*
 * Loads an operation pair from a packaged app asset. It opens the asset through the context's
 * AssetManager, reads it whole as text, drops anything before the first "{", and parses the rest
 * with a Gson that carries custom type adapters. Any failure, from a missing asset to bad JSON, is
 * caught and turned into a placeholder pair instead of an exception. It reads only local assets
 * and holds nothing between calls.
 */
package com.ixlevia.photostudio.utils.operations;

import android.content.res.AssetManager;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.data.Operation;
import com.ixlevia.photostudio.data.TextCookie;
import com.ixlevia.photostudio.data.cookies.MaskAlgorithmCookie;
import com.ixlevia.photostudio.utils.DrawFigureBgHelper;
import com.ixlevia.photostudio.utils.EffectConstants;
import com.ixlevia.photostudio.utils.FileIOTools;
import com.ixlevia.photostudio.utils.OperationsManager;
import com.ixlevia.photostudio.utils.TextEditorMagicTemplate;
import com.ixlevia.photostudio.utils.UriDeSerializer;
import com.ixlevia.photostudio.visual.components.TextPathDetails;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AssetOperationsLoader implements OperationsSource {
    /**
     * A new Gson is built on every call. forText adds the TextCookie style adapter on top of the
     * shared adapter set.
     */
    private Gson createGson(boolean forText) {
        GsonBuilder builder = new GsonBuilder();
        builder.enableComplexMapKeySerialization();
        builder.registerTypeAdapter(Operation.class, new Operation.DeSerializer());
        builder.registerTypeAdapter(DrawFigureBgHelper.ShapeType.class, new DrawFigureBgHelper.ShapeTypeAdapter());
        builder.registerTypeAdapter(DrawFigureBgHelper.DrawType.class, new DrawFigureBgHelper.DrawTypeAdapter());
        builder.registerTypeAdapter(MaskAlgorithmCookie.class, new MaskAlgorithmCookie.DeSerializer());
        builder.registerTypeAdapter(TextPathDetails.TextPathCookie.class, new TextPathDetails.TextPathDeSerializer());
        builder.registerTypeAdapter(Uri.class, new UriDeSerializer());
        builder.registerTypeAdapter(TextEditorMagicTemplate.MultiColorType.class, new TextEditorMagicTemplate.MultiColorTypeAdapter());

        if (forText) {
            builder.registerTypeAdapter(TextCookie.class, new TextCookie.StyleSerializer());
        }

        return builder.create();
    }

    /**
     * Always parses with the text-aware Gson. readLine drops line terminators, so the lines are
     * joined with nothing between them.
     */
    private OperationsManager.Pair readPair(InputStream is) throws IOException {
        Gson gson = createGson(true);

        InputStreamReader irs = null;
        BufferedReader br = null;

        try {
            irs = new InputStreamReader(is);
            br = new BufferedReader(irs);
            String line;
            StringBuilder builder = new StringBuilder();
            while ((line = br.readLine()) != null) {
                builder.append(line);
            }

            // Skip anything before the first JSON object
            String data = builder.toString();
            // For "xx{...}" start is 2 and parsing begins at the brace. If there is no "{" at all,
            // indexOf gives -1 and substring throws, which loadPair catches.
            int start = data.indexOf("{");
            data = data.substring(start);

            return gson.fromJson(data, OperationsManager.Pair.class);
        } finally {
            // Closing the BufferedReader also closes the InputStreamReader and the asset stream
            // beneath it, whether parsing succeeded or failed.
            FileIOTools.close(br);
            FileIOTools.close(irs);
        }
    }

    @Override
    public OperationsManager.Pair loadPair(String asset) {
        try {
            AssetManager assets = ServiceLocator.getContext().getAssets();
            InputStream stream = assets.open(asset);
            return readPair(stream);
        } catch (Exception e) {
            if (EffectConstants.enabled) {
                System.out.println("::::E: " + e + " " + asset);
                e.printStackTrace();
            }

            // The fallback pair wraps Operation(-1) and an empty string, so callers get a pair
            // rather than null. The error is printed only when EffectConstants.enabled is set.
            return OperationsManager.Pair.create(new Operation(-1), "");
        }
    }

    @Override
    public void release() {
    }

    @Override
    public boolean isRemote() {
        return false;
    }
}

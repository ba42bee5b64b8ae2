/*
 * Stand-in for the svg-android parser (com.larvalabs.svgandroid.d), which no registry serves.
 * Written for this project from its callers (CookieRenderer, StickersView, PhotoProcessTask,
 * TextCookieRenderer, TextPathManager, BubbleImageLoader, DateStylePickerDialog, ...).
 *
 * It reads an SVG document (svg size and viewBox, g/svg/a groups with transforms, path, rect with
 * rx/ry, circle, ellipse, line, polyline, polygon, text; fill, stroke, stroke-width, opacity,
 * fill-opacity, stroke-opacity, fill-rule, line caps and joins, font size/weight/style/family,
 * text-anchor, display, visibility, given as attributes or in a style attribute; colour names,
 * #rgb, #rrggbb, rgb() and rgba()). Each drawn element becomes one layer per paint (fill first,
 * then stroke) in a ShapeRenderer, using the tree's shape classes; shapes under a rotation or skew
 * are turned into transformed paths. The result is an SvgRenderer holding the first rendering,
 * the picture bounds and, as clip bounds, the area the drawn content covers inside the picture.
 * Gradients, patterns, clip paths, masks, use, images and CSS style sheets are not drawn.
 */
package com.larvalabs.svgandroid;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.larvalabs.svgandroid.shape.DrawElement;
import com.larvalabs.svgandroid.shape.LineShape;
import com.larvalabs.svgandroid.shape.OvalShape;
import com.larvalabs.svgandroid.shape.PathShape;
import com.larvalabs.svgandroid.shape.RectOvalShape;
import com.larvalabs.svgandroid.shape.RectShape2;
import com.larvalabs.svgandroid.shape.RoundRectShape2;
import com.larvalabs.svgandroid.shape.ShapeRenderer;
import com.larvalabs.svgandroid.shape.TextShape;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

public class d {

    private d() {
    }

    /**
     * Parses a raw resource. An unknown id throws Resources.NotFoundException.
     */
    public static SvgRenderer a(Resources resources, int resId) {
        InputStream is = resources.openRawResource(resId);
        try {
            return parse(is);
        } finally {
            closeQuietly(is);
        }
    }

    /**
     * Parses the stream and closes it.
     */
    public static SvgRenderer a(InputStream is) {
        try {
            return parse(is);
        } finally {
            closeQuietly(is);
        }
    }

    public static SvgRenderer a(AssetManager assets, String fileName) throws IOException {
        InputStream is = assets.open(fileName);
        try {
            return parse(is);
        } finally {
            closeQuietly(is);
        }
    }

    private static void closeQuietly(InputStream is) {
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }

    private static SvgRenderer parse(InputStream is) {
        if (is == null) {
            throw new SVGParseException("No SVG input");
        }
        SvgHandler handler = new SvgHandler();
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(false);
            factory.setValidating(false);
            XMLReader reader = factory.newSAXParser().getXMLReader();
            reader.setContentHandler(handler);
            reader.setEntityResolver(handler);
            reader.setErrorHandler(handler);
            reader.parse(new InputSource(is));
        } catch (SAXException | ParserConfigurationException | IOException e) {
            throw new SVGParseException("Can not parse SVG: " + e.getMessage(), e);
        }
        return handler.build();
    }

    /**
     * The inherited drawing state of one element.
     */
    private static class State {
        Matrix matrix = new Matrix();
        boolean hasFill = true;
        int fillColor = Color.BLACK;
        boolean hasStroke = false;
        int strokeColor = Color.BLACK;
        float strokeWidth = 1f;
        float fillOpacity = 1f;
        float strokeOpacity = 1f;
        float opacity = 1f;
        Path.FillType fillType = Path.FillType.WINDING;
        Paint.Cap cap = Paint.Cap.BUTT;
        Paint.Join join = Paint.Join.MITER;
        float miterLimit = 4f;
        float fontSize = 16f;
        boolean bold;
        boolean italic;
        String fontFamily;
        Paint.Align align = Paint.Align.LEFT;
        int color = Color.BLACK;
        boolean visible = true;

        State copy() {
            State s = new State();
            s.matrix = new Matrix(matrix);
            s.hasFill = hasFill;
            s.fillColor = fillColor;
            s.hasStroke = hasStroke;
            s.strokeColor = strokeColor;
            s.strokeWidth = strokeWidth;
            s.fillOpacity = fillOpacity;
            s.strokeOpacity = strokeOpacity;
            s.opacity = opacity;
            s.fillType = fillType;
            s.cap = cap;
            s.join = join;
            s.miterLimit = miterLimit;
            s.fontSize = fontSize;
            s.bold = bold;
            s.italic = italic;
            s.fontFamily = fontFamily;
            s.align = align;
            s.color = color;
            s.visible = visible;
            return s;
        }
    }

    private static class SvgHandler extends DefaultHandler {
        private final ShapeRenderer renderer = new ShapeRenderer();
        private final Deque<State> states = new ArrayDeque<>();
        private final RectF limits = new RectF();
        private boolean rootSeen;
        private boolean sizeKnown;
        private float width;
        private float height;
        private float viewportWidth;
        private float viewportHeight;
        // depth inside an element whose content is not drawn (defs, clipPath, display:none, ...)
        private int skipDepth;
        // text collection
        private int textDepth;
        private StringBuilder text;
        private State textState;
        private float textX;
        private float textY;

        SvgHandler() {
            states.push(new State());
        }

        @Override
        public InputSource resolveEntity(String publicId, String systemId) {
            // never fetch the external SVG DTD
            return new InputSource(new StringReader(""));
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
            if (skipDepth > 0) {
                skipDepth++;
                return;
            }
            String name = elementName(localName, qName);
            if (!rootSeen && !"svg".equals(name)) {
                throw new SAXException("Root element is not svg: " + name);
            }
            if (isHiddenContainer(name)) {
                skipDepth = 1;
                return;
            }

            Map<String, String> props = readProperties(atts);
            if ("none".equals(props.get("display"))) {
                skipDepth = 1;
                return;
            }

            State st = states.peek().copy();
            if ("svg".equals(name)) {
                startSvg(st, atts);
            }
            String transform = atts.getValue("transform");
            if (transform != null) {
                st.matrix.preConcat(parseTransform(transform));
            }
            applyProperties(st, props, states.peek());
            states.push(st);

            switch (name) {
                case "path":
                    String data = atts.getValue("d");
                    if (data != null) {
                        Path path = parsePath(data);
                        path.setFillType(st.fillType);
                        addPath(st, path, true);
                    }
                    break;
                case "rect":
                    addRect(st, atts);
                    break;
                case "circle":
                    addCircle(st, atts);
                    break;
                case "ellipse":
                    addEllipse(st, atts);
                    break;
                case "line":
                    addLine(st, atts);
                    break;
                case "polyline":
                case "polygon":
                    String points = atts.getValue("points");
                    if (points != null) {
                        Path path = parsePoints(points, "polygon".equals(name));
                        if (path != null) {
                            path.setFillType(st.fillType);
                            addPath(st, path, true);
                        }
                    }
                    break;
                case "text":
                    textDepth = 1;
                    text = new StringBuilder();
                    textState = st;
                    textX = firstLength(atts.getValue("x"), viewportWidth);
                    textY = firstLength(atts.getValue("y"), viewportHeight);
                    break;
                default:
                    if (textDepth > 0) {
                        textDepth++;
                    }
                    break;
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            if (skipDepth > 0) {
                skipDepth--;
                return;
            }
            states.pop();
            if (textDepth > 0) {
                textDepth--;
                if (textDepth == 0) {
                    addText(textState, text.toString());
                    text = null;
                    textState = null;
                }
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            if (skipDepth == 0 && textDepth > 0) {
                text.append(ch, start, length);
            }
        }

        SvgRenderer build() {
            if (!rootSeen) {
                throw new SVGParseException("No svg element");
            }
            if (!sizeKnown) {
                width = limits.isEmpty() ? 1 : limits.right;
                height = limits.isEmpty() ? 1 : limits.bottom;
            }
            int w = Math.max(1, Math.round(width));
            int h = Math.max(1, Math.round(height));
            renderer.setSize(w, h);

            RectF bounds = new RectF(0, 0, w, h);
            RectF clip = new RectF(limits);
            if (clip.isEmpty() || !clip.intersect(bounds)) {
                clip = new RectF(bounds);
            }
            // the content leaves part of the picture empty
            boolean hasLimits = !clip.equals(bounds);

            SvgRenderer svg = new SvgRenderer(renderer.render(), bounds, renderer, hasLimits);
            svg.setClipBounds(clip);
            return svg;
        }

        private void startSvg(State st, Attributes atts) {
            float[] viewBox = parseViewBox(atts.getValue("viewBox"));
            String par = atts.getValue("preserveAspectRatio");
            if (!rootSeen) {
                rootSeen = true;
                String ws = atts.getValue("width");
                String hs = atts.getValue("height");
                float w = -1, h = -1;
                if (ws != null && !ws.trim().endsWith("%")) {
                    w = parseLength(ws, 0);
                } else if (ws != null && viewBox != null) {
                    w = parseLength(ws, viewBox[2]);
                }
                if (hs != null && !hs.trim().endsWith("%")) {
                    h = parseLength(hs, 0);
                } else if (hs != null && viewBox != null) {
                    h = parseLength(hs, viewBox[3]);
                }
                if (viewBox != null) {
                    if (w <= 0 && h <= 0) {
                        w = viewBox[2];
                        h = viewBox[3];
                    } else if (w <= 0) {
                        w = h * viewBox[2] / viewBox[3];
                    } else if (h <= 0) {
                        h = w * viewBox[3] / viewBox[2];
                    }
                    st.matrix.preConcat(viewBoxMatrix(viewBox, w, h, par));
                    viewportWidth = viewBox[2];
                    viewportHeight = viewBox[3];
                } else {
                    viewportWidth = Math.max(w, 0);
                    viewportHeight = Math.max(h, 0);
                }
                if (w > 0 && h > 0) {
                    width = w;
                    height = h;
                    sizeKnown = true;
                }
            } else {
                // a nested svg is placed like a group at its x, y
                float x = parseLength(atts.getValue("x"), viewportWidth);
                float y = parseLength(atts.getValue("y"), viewportHeight);
                st.matrix.preTranslate(x, y);
                float w = parseLength(atts.getValue("width"), viewportWidth);
                float h = parseLength(atts.getValue("height"), viewportHeight);
                if (viewBox != null && w > 0 && h > 0) {
                    st.matrix.preConcat(viewBoxMatrix(viewBox, w, h, par));
                }
            }
        }

        private void addRect(State st, Attributes atts) {
            float x = parseLength(atts.getValue("x"), viewportWidth);
            float y = parseLength(atts.getValue("y"), viewportHeight);
            float w = parseLength(atts.getValue("width"), viewportWidth);
            float h = parseLength(atts.getValue("height"), viewportHeight);
            if (w <= 0 || h <= 0) {
                return;
            }
            String rxs = atts.getValue("rx");
            String rys = atts.getValue("ry");
            float rx = parseLength(rxs, viewportWidth);
            float ry = parseLength(rys, viewportHeight);
            if (rxs == null) {
                rx = ry;
            }
            if (rys == null) {
                ry = rx;
            }
            rx = Math.max(0, Math.min(rx, w / 2));
            ry = Math.max(0, Math.min(ry, h / 2));
            boolean round = rx > 0 && ry > 0;
            RectF rect = new RectF(x, y, x + w, y + h);

            float[] v = values(st.matrix);
            if (isAxisAligned(v)) {
                RectF mapped = new RectF();
                st.matrix.mapRect(mapped, rect);
                DrawElement shape = round
                        ? new RoundRectShape2(mapped, rx * Math.abs(v[Matrix.MSCALE_X]), ry * Math.abs(v[Matrix.MSCALE_Y]))
                        : new RectShape2(mapped.left, mapped.top, mapped.right, mapped.bottom);
                addShape(st, shape, mapped, true);
            } else {
                Path path = new Path();
                if (round) {
                    path.addRoundRect(rect, rx, ry, Path.Direction.CW);
                } else {
                    path.addRect(rect, Path.Direction.CW);
                }
                addPath(st, path, true);
            }
        }

        private void addCircle(State st, Attributes atts) {
            float cx = parseLength(atts.getValue("cx"), viewportWidth);
            float cy = parseLength(atts.getValue("cy"), viewportHeight);
            float r = parseLength(atts.getValue("r"), diagonal());
            if (r <= 0) {
                return;
            }
            float[] v = values(st.matrix);
            RectF rect = new RectF(cx - r, cy - r, cx + r, cy + r);
            if (isAxisAligned(v)) {
                RectF mapped = new RectF();
                st.matrix.mapRect(mapped, rect);
                DrawElement shape;
                if (Math.abs(Math.abs(v[Matrix.MSCALE_X]) - Math.abs(v[Matrix.MSCALE_Y])) < 1e-5f) {
                    shape = new OvalShape(mapped.centerX(), mapped.centerY(), mapped.width() / 2);
                } else {
                    shape = new RectOvalShape(mapped);
                }
                addShape(st, shape, mapped, true);
            } else {
                Path path = new Path();
                path.addCircle(cx, cy, r, Path.Direction.CW);
                addPath(st, path, true);
            }
        }

        private void addEllipse(State st, Attributes atts) {
            float cx = parseLength(atts.getValue("cx"), viewportWidth);
            float cy = parseLength(atts.getValue("cy"), viewportHeight);
            float rx = parseLength(atts.getValue("rx"), viewportWidth);
            float ry = parseLength(atts.getValue("ry"), viewportHeight);
            if (rx <= 0 || ry <= 0) {
                return;
            }
            RectF rect = new RectF(cx - rx, cy - ry, cx + rx, cy + ry);
            if (isAxisAligned(values(st.matrix))) {
                RectF mapped = new RectF();
                st.matrix.mapRect(mapped, rect);
                addShape(st, new RectOvalShape(mapped), mapped, true);
            } else {
                Path path = new Path();
                path.addOval(rect, Path.Direction.CW);
                addPath(st, path, true);
            }
        }

        private void addLine(State st, Attributes atts) {
            float[] pts = {
                    parseLength(atts.getValue("x1"), viewportWidth),
                    parseLength(atts.getValue("y1"), viewportHeight),
                    parseLength(atts.getValue("x2"), viewportWidth),
                    parseLength(atts.getValue("y2"), viewportHeight)};
            st.matrix.mapPoints(pts);
            RectF bounds = new RectF(Math.min(pts[0], pts[2]), Math.min(pts[1], pts[3]),
                    Math.max(pts[0], pts[2]), Math.max(pts[1], pts[3]));
            // a line has no inside, so it is only stroked
            addShape(st, new LineShape(pts[0], pts[1], pts[2], pts[3]), bounds, false);
        }

        private void addText(State st, String raw) {
            String value = raw.replaceAll("\\s+", " ").trim();
            if (value.isEmpty() || !st.visible) {
                return;
            }
            float[] v = values(st.matrix);
            Paint measure = new Paint(Paint.ANTI_ALIAS_FLAG);
            if (isAxisAligned(v) && v[Matrix.MSCALE_X] > 0 && v[Matrix.MSCALE_Y] > 0
                    && Math.abs(v[Matrix.MSCALE_X] - v[Matrix.MSCALE_Y]) < 1e-5f) {
                float scale = v[Matrix.MSCALE_X];
                float[] pt = {textX, textY};
                st.matrix.mapPoints(pt);
                setTextStyle(measure, st, scale);
                float textWidth = measure.measureText(value);
                Paint.FontMetrics fm = measure.getFontMetrics();
                float left = pt[0];
                if (st.align == Paint.Align.CENTER) {
                    left -= textWidth / 2;
                } else if (st.align == Paint.Align.RIGHT) {
                    left -= textWidth;
                }
                RectF bounds = new RectF(left, pt[1] + fm.ascent, left + textWidth, pt[1] + fm.descent);
                addShape(st, new TextShape(value, pt[0], pt[1]), bounds, true);
            } else {
                // rotated, skewed or mirrored text is drawn as its outline path
                setTextStyle(measure, st, 1f);
                Path path = new Path();
                measure.getTextPath(value, 0, value.length(), textX, textY, path);
                addPath(st, path, true);
            }
        }

        /**
         * Adds a path given in user space: it is transformed into picture space.
         */
        private void addPath(State st, Path path, boolean fillable) {
            Path mapped = new Path(path);
            mapped.transform(st.matrix);
            mapped.setFillType(path.getFillType());
            RectF bounds = new RectF();
            mapped.computeBounds(bounds, true);
            addShape(st, new PathShape(mapped), bounds, fillable);
        }

        /**
         * Adds the fill layer and then the stroke layer of a shape already in picture space.
         */
        private void addShape(State st, DrawElement shape, RectF bounds, boolean fillable) {
            if (!st.visible) {
                return;
            }
            float scale = matrixScale(st.matrix);
            boolean isText = shape instanceof TextShape;
            if (fillable && st.hasFill) {
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(withOpacity(st.fillColor, st.fillOpacity * st.opacity));
                if (isText) {
                    setTextStyle(paint, st, scale);
                }
                renderer.addLayer(shape, paint);
                union(bounds, 0);
            }
            float strokeWidth = st.strokeWidth * scale;
            if (st.hasStroke && strokeWidth > 0) {
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(withOpacity(st.strokeColor, st.strokeOpacity * st.opacity));
                paint.setStrokeWidth(strokeWidth);
                paint.setStrokeCap(st.cap);
                paint.setStrokeJoin(st.join);
                paint.setStrokeMiter(st.miterLimit);
                if (isText) {
                    setTextStyle(paint, st, scale);
                }
                renderer.addLayer(shape, paint);
                union(bounds, strokeWidth / 2);
            }
        }

        private void union(RectF bounds, float outset) {
            float left = bounds.left - outset;
            float top = bounds.top - outset;
            float right = bounds.right + outset;
            float bottom = bounds.bottom + outset;
            if (left >= right || top >= bottom) {
                return;
            }
            if (limits.isEmpty()) {
                limits.set(left, top, right, bottom);
            } else {
                limits.union(left, top, right, bottom);
            }
        }

        private float diagonal() {
            return (float) (Math.sqrt(viewportWidth * viewportWidth + viewportHeight * viewportHeight) / Math.sqrt(2));
        }

        private void applyProperties(State st, Map<String, String> props, State parent) {
            for (Map.Entry<String, String> e : props.entrySet()) {
                String value = e.getValue().trim();
                if (value.isEmpty() || "inherit".equals(value)) {
                    continue;
                }
                switch (e.getKey()) {
                    case "color": {
                        Integer c = parseColor(value);
                        if (c != null) {
                            st.color = c;
                        }
                        break;
                    }
                    case "fill":
                        applyPaint(st, value, true);
                        break;
                    case "stroke":
                        applyPaint(st, value, false);
                        break;
                    case "stroke-width":
                        st.strokeWidth = parseLength(value, diagonal());
                        break;
                    case "fill-opacity":
                        st.fillOpacity = parseOpacity(value, st.fillOpacity);
                        break;
                    case "stroke-opacity":
                        st.strokeOpacity = parseOpacity(value, st.strokeOpacity);
                        break;
                    case "opacity":
                        st.opacity = parent.opacity * parseOpacity(value, 1f);
                        break;
                    case "fill-rule":
                        st.fillType = "evenodd".equals(value) ? Path.FillType.EVEN_ODD : Path.FillType.WINDING;
                        break;
                    case "stroke-linecap":
                        if ("round".equals(value)) {
                            st.cap = Paint.Cap.ROUND;
                        } else if ("square".equals(value)) {
                            st.cap = Paint.Cap.SQUARE;
                        } else if ("butt".equals(value)) {
                            st.cap = Paint.Cap.BUTT;
                        }
                        break;
                    case "stroke-linejoin":
                        if ("round".equals(value)) {
                            st.join = Paint.Join.ROUND;
                        } else if ("bevel".equals(value)) {
                            st.join = Paint.Join.BEVEL;
                        } else if ("miter".equals(value)) {
                            st.join = Paint.Join.MITER;
                        }
                        break;
                    case "stroke-miterlimit":
                        st.miterLimit = parseLength(value, 0);
                        break;
                    case "font-size":
                        st.fontSize = parseLength(value, parent.fontSize);
                        break;
                    case "font-weight":
                        st.bold = "bold".equals(value) || "bolder".equals(value)
                                || (Character.isDigit(value.charAt(0)) && parseLength(value, 0) >= 600);
                        break;
                    case "font-style":
                        st.italic = "italic".equals(value) || "oblique".equals(value);
                        break;
                    case "font-family":
                        st.fontFamily = value.split(",")[0].replace("'", "").replace("\"", "").trim();
                        break;
                    case "text-anchor":
                        if ("middle".equals(value)) {
                            st.align = Paint.Align.CENTER;
                        } else if ("end".equals(value)) {
                            st.align = Paint.Align.RIGHT;
                        } else {
                            st.align = Paint.Align.LEFT;
                        }
                        break;
                    case "visibility":
                        st.visible = "visible".equals(value);
                        break;
                    default:
                        break;
                }
            }
        }

        private void applyPaint(State st, String value, boolean fill) {
            boolean has;
            int color;
            if ("none".equals(value)) {
                has = false;
                color = 0;
            } else if ("currentColor".equals(value)) {
                has = true;
                color = st.color;
            } else if (value.startsWith("url(")) {
                // paint servers are not drawn; the fallback colour after the reference is used
                int end = value.indexOf(')');
                String fallback = end < 0 ? "" : value.substring(end + 1).trim();
                Integer c = fallback.isEmpty() || "none".equals(fallback) ? null : parseColor(fallback);
                has = c != null;
                color = c == null ? 0 : c;
            } else {
                Integer c = parseColor(value);
                if (c == null) {
                    // an unknown value leaves the inherited paint
                    return;
                }
                has = true;
                color = c;
            }
            if (fill) {
                st.hasFill = has;
                st.fillColor = color;
            } else {
                st.hasStroke = has;
                st.strokeColor = color;
            }
        }
    }

    private static String elementName(String localName, String qName) {
        String name = localName != null && !localName.isEmpty() ? localName : qName;
        int colon = name.indexOf(':');
        return colon >= 0 ? name.substring(colon + 1) : name;
    }

    private static boolean isHiddenContainer(String name) {
        switch (name) {
            case "defs":
            case "clipPath":
            case "mask":
            case "symbol":
            case "pattern":
            case "marker":
            // Linear and radial gradients are skipped with the rest of these containers. A url()
            // fill or stroke therefore gets only the colour written after the reference, or no
            // paint at all. The public svg-android parser differs here: it reads these gradients
            // and paints with them.
            case "linearGradient":
            case "radialGradient":
            case "filter":
            case "style":
            case "script":
            case "metadata":
            case "title":
            case "desc":
            case "image":
            case "use":
                return true;
            default:
                return false;
        }
    }

    /**
     * Presentation attributes first, then the declarations of the style attribute over them.
     */
    private static Map<String, String> readProperties(Attributes atts) {
        Map<String, String> props = new LinkedHashMap<>();
        for (int i = 0; i < atts.getLength(); i++) {
            String name = elementName(atts.getLocalName(i), atts.getQName(i));
            if (!"style".equals(name)) {
                props.put(name, atts.getValue(i));
            }
        }
        String style = atts.getValue("style");
        if (style != null) {
            for (String decl : style.split(";")) {
                int colon = decl.indexOf(':');
                if (colon > 0) {
                    String key = decl.substring(0, colon).trim();
                    props.remove(key);
                    props.put(key, decl.substring(colon + 1).replace("!important", "").trim());
                }
            }
        }
        return props;
    }

    private static void setTextStyle(Paint paint, State st, float scale) {
        paint.setTextSize(st.fontSize * scale);
        paint.setTextAlign(st.align);
        int style = (st.bold ? Typeface.BOLD : 0) | (st.italic ? Typeface.ITALIC : 0);
        if (st.fontFamily != null || style != Typeface.NORMAL) {
            paint.setTypeface(Typeface.create(st.fontFamily, style));
        }
    }

    private static int withOpacity(int color, float opacity) {
        int alpha = Math.round(Color.alpha(color) * Math.max(0f, Math.min(1f, opacity)));
        return (alpha << 24) | (color & 0xFFFFFF);
    }

    private static float parseOpacity(String value, float fallback) {
        NumberScanner sc = new NumberScanner(value);
        float f = sc.nextFloat();
        if (Float.isNaN(f)) {
            return fallback;
        }
        if (value.trim().endsWith("%")) {
            f /= 100f;
        }
        return Math.max(0f, Math.min(1f, f));
    }

    private static float[] values(Matrix m) {
        float[] v = new float[9];
        m.getValues(v);
        return v;
    }

    private static boolean isAxisAligned(float[] v) {
        return v[Matrix.MSKEW_X] == 0 && v[Matrix.MSKEW_Y] == 0
                && v[Matrix.MPERSP_0] == 0 && v[Matrix.MPERSP_1] == 0;
    }

    /**
     * The factor a length is scaled by under the matrix: the square root of its area scale.
     */
    private static float matrixScale(Matrix m) {
        float[] v = values(m);
        float det = v[Matrix.MSCALE_X] * v[Matrix.MSCALE_Y] - v[Matrix.MSKEW_X] * v[Matrix.MSKEW_Y];
        return (float) Math.sqrt(Math.abs(det));
    }

    // ---- lengths, numbers, viewBox ----

    /**
     * A length with an optional unit; a percentage is taken of percentBase. Missing or
     * unreadable values give 0.
     */
    static float parseLength(String value, float percentBase) {
        if (value == null) {
            return 0;
        }
        String s = value.trim();
        NumberScanner sc = new NumberScanner(s);
        float f = sc.nextFloat();
        if (Float.isNaN(f)) {
            return 0;
        }
        String unit = s.substring(sc.pos).trim().toLowerCase(Locale.US);
        switch (unit) {
            case "%":
                return f * percentBase / 100f;
            case "pt":
                return f * 1.25f;
            case "pc":
                return f * 15f;
            case "mm":
                return f * 3.543307f;
            case "cm":
                return f * 35.43307f;
            case "in":
                return f * 90f;
            case "em":
                return f * 16f;
            case "ex":
                return f * 8f;
            default:
                return f;
        }
    }

    private static float firstLength(String value, float percentBase) {
        if (value == null) {
            return 0;
        }
        String first = value.trim().split("[\\s,]+")[0];
        return parseLength(first, percentBase);
    }

    private static float[] parseViewBox(String value) {
        if (value == null) {
            return null;
        }
        float[] n = parseNumbers(value);
        if (n.length < 4 || n[2] <= 0 || n[3] <= 0) {
            return null;
        }
        return new float[]{n[0], n[1], n[2], n[3]};
    }

    /**
     * Maps the viewBox onto a w x h viewport as preserveAspectRatio says (default xMidYMid meet).
     */
    private static Matrix viewBoxMatrix(float[] vb, float w, float h, String preserveAspectRatio) {
        float sx = w / vb[2];
        float sy = h / vb[3];
        float tx = 0;
        float ty = 0;
        String par = preserveAspectRatio == null ? "" : preserveAspectRatio.trim();
        if (!par.startsWith("none")) {
            boolean slice = par.endsWith("slice");
            float s = slice ? Math.max(sx, sy) : Math.min(sx, sy);
            sx = s;
            sy = s;
            float alignX = 0.5f;
            float alignY = 0.5f;
            if (par.contains("xMin")) {
                alignX = 0;
            } else if (par.contains("xMax")) {
                alignX = 1;
            }
            if (par.contains("YMin")) {
                alignY = 0;
            } else if (par.contains("YMax")) {
                alignY = 1;
            }
            tx = (w - vb[2] * s) * alignX;
            ty = (h - vb[3] * s) * alignY;
        }
        Matrix m = new Matrix();
        m.setScale(sx, sy);
        m.postTranslate(tx - vb[0] * sx, ty - vb[1] * sy);
        return m;
    }

    private static float[] parseNumbers(String s) {
        NumberScanner sc = new NumberScanner(s);
        List<Float> list = new ArrayList<>();
        while (true) {
            float f = sc.nextFloat();
            if (Float.isNaN(f)) {
                break;
            }
            list.add(f);
        }
        float[] out = new float[list.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = list.get(i);
        }
        return out;
    }

    // ---- transforms ----

    private static final Pattern TRANSFORM = Pattern.compile("([a-zA-Z]+)\\s*\\(([^)]*)\\)");

    /**
     * A transform list: "a b" maps a point through b first, then a.
     */
    static Matrix parseTransform(String value) {
        Matrix m = new Matrix();
        Matcher matcher = TRANSFORM.matcher(value);
        while (matcher.find()) {
            float[] a = parseNumbers(matcher.group(2));
            Matrix t = new Matrix();
            switch (matcher.group(1)) {
                case "matrix":
                    if (a.length >= 6) {
                        t.setValues(new float[]{a[0], a[2], a[4], a[1], a[3], a[5], 0, 0, 1});
                    }
                    break;
                case "translate":
                    if (a.length >= 1) {
                        t.setTranslate(a[0], a.length > 1 ? a[1] : 0);
                    }
                    break;
                case "scale":
                    if (a.length >= 1) {
                        t.setScale(a[0], a.length > 1 ? a[1] : a[0]);
                    }
                    break;
                case "rotate":
                    if (a.length >= 3) {
                        t.setRotate(a[0], a[1], a[2]);
                    } else if (a.length >= 1) {
                        t.setRotate(a[0]);
                    }
                    break;
                case "skewX":
                    if (a.length >= 1) {
                        t.setSkew((float) Math.tan(Math.toRadians(a[0])), 0);
                    }
                    break;
                case "skewY":
                    if (a.length >= 1) {
                        t.setSkew(0, (float) Math.tan(Math.toRadians(a[0])));
                    }
                    break;
                default:
                    break;
            }
            m.preConcat(t);
        }
        return m;
    }

    // ---- colours ----

    private static final Pattern RGB = Pattern.compile("rgba?\\(([^)]*)\\)");

    /**
     * #rgb, #rrggbb, rgb(), rgba() or a colour name; null when the value is none of these.
     */
    static Integer parseColor(String value) {
        String s = value.trim();
        if (s.startsWith("#")) {
            String hex = s.substring(1);
            try {
                if (hex.length() == 3) {
                    int r = Integer.parseInt(hex.substring(0, 1), 16);
                    int g = Integer.parseInt(hex.substring(1, 2), 16);
                    int b = Integer.parseInt(hex.substring(2, 3), 16);
                    return Color.rgb(r * 17, g * 17, b * 17);
                } else if (hex.length() == 6) {
                    return 0xFF000000 | Integer.parseInt(hex, 16);
                }
            } catch (NumberFormatException e) {
                return null;
            }
            return null;
        }
        Matcher m = RGB.matcher(s);
        if (m.matches()) {
            String[] parts = m.group(1).split(",");
            if (parts.length < 3) {
                return null;
            }
            int[] c = new int[3];
            for (int i = 0; i < 3; i++) {
                String p = parts[i].trim();
                float f = parseLength(p, 255f);
                c[i] = Math.max(0, Math.min(255, Math.round(f)));
            }
            int alpha = 255;
            if (parts.length > 3) {
                alpha = Math.round(255 * parseOpacity(parts[3], 1f));
            }
            return Color.argb(alpha, c[0], c[1], c[2]);
        }
        return NAMED_COLORS.get(s.toLowerCase(Locale.US));
    }

    private static final Map<String, Integer> NAMED_COLORS = new HashMap<>();

    static {
        String table = "aliceblue f0f8ff antiquewhite faebd7 aqua 00ffff aquamarine 7fffd4 azure f0ffff "
                + "beige f5f5dc bisque ffe4c4 black 000000 blanchedalmond ffebcd blue 0000ff "
                + "blueviolet 8a2be2 brown a52a2a burlywood deb887 cadetblue 5f9ea0 chartreuse 7fff00 "
                + "chocolate d2691e coral ff7f50 cornflowerblue 6495ed cornsilk fff8dc crimson dc143c "
                + "cyan 00ffff darkblue 00008b darkcyan 008b8b darkgoldenrod b8860b darkgray a9a9a9 "
                + "darkgreen 006400 darkgrey a9a9a9 darkkhaki bdb76b darkmagenta 8b008b "
                + "darkolivegreen 556b2f darkorange ff8c00 darkorchid 9932cc darkred 8b0000 "
                + "darksalmon e9967a darkseagreen 8fbc8f darkslateblue 483d8b darkslategray 2f4f4f "
                + "darkslategrey 2f4f4f darkturquoise 00ced1 darkviolet 9400d3 deeppink ff1493 "
                + "deepskyblue 00bfff dimgray 696969 dimgrey 696969 dodgerblue 1e90ff firebrick b22222 "
                + "floralwhite fffaf0 forestgreen 228b22 fuchsia ff00ff gainsboro dcdcdc "
                + "ghostwhite f8f8ff gold ffd700 goldenrod daa520 gray 808080 grey 808080 green 008000 "
                + "greenyellow adff2f honeydew f0fff0 hotpink ff69b4 indianred cd5c5c indigo 4b0082 "
                + "ivory fffff0 khaki f0e68c lavender e6e6fa lavenderblush fff0f5 lawngreen 7cfc00 "
                + "lemonchiffon fffacd lightblue add8e6 lightcoral f08080 lightcyan e0ffff "
                + "lightgoldenrodyellow fafad2 lightgray d3d3d3 lightgreen 90ee90 lightgrey d3d3d3 "
                + "lightpink ffb6c1 lightsalmon ffa07a lightseagreen 20b2aa lightskyblue 87cefa "
                + "lightslategray 778899 lightslategrey 778899 lightsteelblue b0c4de "
                + "lightyellow ffffe0 lime 00ff00 limegreen 32cd32 linen faf0e6 magenta ff00ff "
                + "maroon 800000 mediumaquamarine 66cdaa mediumblue 0000cd mediumorchid ba55d3 "
                + "mediumpurple 9370db mediumseagreen 3cb371 mediumslateblue 7b68ee "
                + "mediumspringgreen 00fa9a mediumturquoise 48d1cc mediumvioletred c71585 "
                + "midnightblue 191970 mintcream f5fffa mistyrose ffe4e1 moccasin ffe4b5 "
                + "navajowhite ffdead navy 000080 oldlace fdf5e6 olive 808000 olivedrab 6b8e23 "
                + "orange ffa500 orangered ff4500 orchid da70d6 palegoldenrod eee8aa palegreen 98fb98 "
                + "paleturquoise afeeee palevioletred db7093 papayawhip ffefd5 peachpuff ffdab9 "
                + "peru cd853f pink ffc0cb plum dda0dd powderblue b0e0e6 purple 800080 red ff0000 "
                + "rosybrown bc8f8f royalblue 4169e1 saddlebrown 8b4513 salmon fa8072 "
                + "sandybrown f4a460 seagreen 2e8b57 seashell fff5ee sienna a0522d silver c0c0c0 "
                + "skyblue 87ceeb slateblue 6a5acd slategray 708090 slategrey 708090 snow fffafa "
                + "springgreen 00ff7f steelblue 4682b4 tan d2b48c teal 008080 thistle d8bfd8 "
                + "tomato ff6347 turquoise 40e0d0 violet ee82ee wheat f5deb3 white ffffff "
                + "whitesmoke f5f5f5 yellow ffff00 yellowgreen 9acd32";
        String[] t = table.split(" ");
        for (int i = 0; i + 1 < t.length; i += 2) {
            NAMED_COLORS.put(t[i], 0xFF000000 | Integer.parseInt(t[i + 1], 16));
        }
        NAMED_COLORS.put("transparent", 0);
    }

    // ---- points and path data ----

    private static Path parsePoints(String value, boolean close) {
        float[] n = parseNumbers(value);
        if (n.length < 2) {
            return null;
        }
        Path path = new Path();
        path.moveTo(n[0], n[1]);
        for (int i = 2; i + 1 < n.length; i += 2) {
            path.lineTo(n[i], n[i + 1]);
        }
        if (close) {
            path.close();
        }
        return path;
    }

    /**
     * SVG path data: M L H V C S Q T A Z in absolute and relative forms, with repeated argument
     * groups. Parsing stops at the first malformed part, keeping what was read before it.
     */
    static Path parsePath(String data) {
        Path path = new Path();
        NumberScanner sc = new NumberScanner(data);
        char cmd = 0;
        float x = 0, y = 0;           // current point
        float startX = 0, startY = 0; // start of the current subpath
        float ctrlX = 0, ctrlY = 0;   // last control point, for S and T
        char prev = 0;

        while (true) {
            sc.skipSeparators();
            if (sc.atEnd()) {
                break;
            }
            char c = sc.peek();
            if (Character.isLetter(c)) {
                cmd = c;
                sc.pos++;
            } else if (cmd == 0 || cmd == 'z' || cmd == 'Z') {
                break;
            }

            boolean rel = Character.isLowerCase(cmd);
            float ox = rel ? x : 0;
            float oy = rel ? y : 0;
            switch (Character.toUpperCase(cmd)) {
                case 'M': {
                    float nx = sc.nextFloat();
                    float ny = sc.nextFloat();
                    if (Float.isNaN(ny)) {
                        return path;
                    }
                    x = ox + nx;
                    y = oy + ny;
                    path.moveTo(x, y);
                    startX = x;
                    startY = y;
                    // following pairs are line segments
                    cmd = rel ? 'l' : 'L';
                    break;
                }
                case 'L': {
                    float nx = sc.nextFloat();
                    float ny = sc.nextFloat();
                    if (Float.isNaN(ny)) {
                        return path;
                    }
                    x = ox + nx;
                    y = oy + ny;
                    path.lineTo(x, y);
                    break;
                }
                case 'H': {
                    float nx = sc.nextFloat();
                    if (Float.isNaN(nx)) {
                        return path;
                    }
                    x = ox + nx;
                    path.lineTo(x, y);
                    break;
                }
                case 'V': {
                    float ny = sc.nextFloat();
                    if (Float.isNaN(ny)) {
                        return path;
                    }
                    y = oy + ny;
                    path.lineTo(x, y);
                    break;
                }
                case 'C': {
                    float x1 = sc.nextFloat(), y1 = sc.nextFloat();
                    float x2 = sc.nextFloat(), y2 = sc.nextFloat();
                    float ex = sc.nextFloat(), ey = sc.nextFloat();
                    if (Float.isNaN(ey)) {
                        return path;
                    }
                    path.cubicTo(ox + x1, oy + y1, ox + x2, oy + y2, ox + ex, oy + ey);
                    ctrlX = ox + x2;
                    ctrlY = oy + y2;
                    x = ox + ex;
                    y = oy + ey;
                    break;
                }
                case 'S': {
                    float x2 = sc.nextFloat(), y2 = sc.nextFloat();
                    float ex = sc.nextFloat(), ey = sc.nextFloat();
                    if (Float.isNaN(ey)) {
                        return path;
                    }
                    char p = Character.toUpperCase(prev);
                    float x1 = (p == 'C' || p == 'S') ? 2 * x - ctrlX : x;
                    float y1 = (p == 'C' || p == 'S') ? 2 * y - ctrlY : y;
                    path.cubicTo(x1, y1, ox + x2, oy + y2, ox + ex, oy + ey);
                    ctrlX = ox + x2;
                    ctrlY = oy + y2;
                    x = ox + ex;
                    y = oy + ey;
                    break;
                }
                case 'Q': {
                    float x1 = sc.nextFloat(), y1 = sc.nextFloat();
                    float ex = sc.nextFloat(), ey = sc.nextFloat();
                    if (Float.isNaN(ey)) {
                        return path;
                    }
                    path.quadTo(ox + x1, oy + y1, ox + ex, oy + ey);
                    ctrlX = ox + x1;
                    ctrlY = oy + y1;
                    x = ox + ex;
                    y = oy + ey;
                    break;
                }
                case 'T': {
                    float ex = sc.nextFloat(), ey = sc.nextFloat();
                    if (Float.isNaN(ey)) {
                        return path;
                    }
                    char p = Character.toUpperCase(prev);
                    float x1 = (p == 'Q' || p == 'T') ? 2 * x - ctrlX : x;
                    float y1 = (p == 'Q' || p == 'T') ? 2 * y - ctrlY : y;
                    path.quadTo(x1, y1, ox + ex, oy + ey);
                    ctrlX = x1;
                    ctrlY = y1;
                    x = ox + ex;
                    y = oy + ey;
                    break;
                }
                case 'A': {
                    float rx = sc.nextFloat(), ry = sc.nextFloat();
                    float rotation = sc.nextFloat();
                    int largeArc = sc.nextFlag();
                    int sweep = sc.nextFlag();
                    float ex = sc.nextFloat(), ey = sc.nextFloat();
                    if (Float.isNaN(ey) || largeArc < 0 || sweep < 0) {
                        return path;
                    }
                    arcTo(path, x, y, rx, ry, rotation, largeArc == 1, sweep == 1, ox + ex, oy + ey);
                    x = ox + ex;
                    y = oy + ey;
                    break;
                }
                case 'Z':
                    path.close();
                    x = startX;
                    y = startY;
                    break;
                default:
                    return path;
            }
            prev = cmd;
        }
        return path;
    }

    /**
     * An elliptical arc from (x0, y0) to (x, y), drawn as cubic curves of at most a quarter turn
     * each (the centre form of the endpoint arc, as the SVG specification defines it).
     */
    private static void arcTo(Path path, float x0, float y0, float rx, float ry, float angle,
                              boolean largeArc, boolean sweep, float x, float y) {
        if (x0 == x && y0 == y) {
            return;
        }
        if (rx == 0 || ry == 0) {
            path.lineTo(x, y);
            return;
        }
        double arx = Math.abs(rx);
        double ary = Math.abs(ry);
        double phi = Math.toRadians(angle % 360);
        double cosPhi = Math.cos(phi);
        double sinPhi = Math.sin(phi);

        double dx2 = (x0 - x) / 2.0;
        double dy2 = (y0 - y) / 2.0;
        double x1p = cosPhi * dx2 + sinPhi * dy2;
        double y1p = -sinPhi * dx2 + cosPhi * dy2;

        // radii too small for the endpoints are scaled up
        double lambda = (x1p * x1p) / (arx * arx) + (y1p * y1p) / (ary * ary);
        if (lambda > 1) {
            double s = Math.sqrt(lambda);
            arx *= s;
            ary *= s;
        }
        double rx2 = arx * arx;
        double ry2 = ary * ary;
        double num = rx2 * ry2 - rx2 * y1p * y1p - ry2 * x1p * x1p;
        double den = rx2 * y1p * y1p + ry2 * x1p * x1p;
        double coef = den == 0 ? 0 : Math.sqrt(Math.max(0, num / den));
        if (largeArc == sweep) {
            coef = -coef;
        }
        double cxp = coef * arx * y1p / ary;
        double cyp = -coef * ary * x1p / arx;
        double cx = cosPhi * cxp - sinPhi * cyp + (x0 + x) / 2.0;
        double cy = sinPhi * cxp + cosPhi * cyp + (y0 + y) / 2.0;

        double ux = (x1p - cxp) / arx;
        double uy = (y1p - cyp) / ary;
        double vx = (-x1p - cxp) / arx;
        double vy = (-y1p - cyp) / ary;
        double theta = Math.atan2(uy, ux);
        double delta = Math.atan2(ux * vy - uy * vx, ux * vx + uy * vy);
        if (!sweep && delta > 0) {
            delta -= 2 * Math.PI;
        } else if (sweep && delta < 0) {
            delta += 2 * Math.PI;
        }

        int segments = Math.max(1, (int) Math.ceil(Math.abs(delta) / (Math.PI / 2) - 1e-9));
        double step = delta / segments;
        double t = 4.0 / 3.0 * Math.tan(step / 4);
        for (int i = 0; i < segments; i++) {
            double a1 = theta + i * step;
            double a2 = a1 + step;
            double cos1 = Math.cos(a1), sin1 = Math.sin(a1);
            double cos2 = Math.cos(a2), sin2 = Math.sin(a2);
            // control points on the unit circle, then onto the rotated ellipse
            double[] p1 = {cos1 - t * sin1, sin1 + t * cos1};
            double[] p2 = {cos2 + t * sin2, sin2 - t * cos2};
            double[] p3 = {cos2, sin2};
            float[] out = new float[6];
            double[][] pts = {p1, p2, p3};
            for (int k = 0; k < 3; k++) {
                double px = arx * pts[k][0];
                double py = ary * pts[k][1];
                out[2 * k] = (float) (cx + cosPhi * px - sinPhi * py);
                out[2 * k + 1] = (float) (cy + sinPhi * px + cosPhi * py);
            }
            if (i == segments - 1) {
                out[4] = x;
                out[5] = y;
            }
            path.cubicTo(out[0], out[1], out[2], out[3], out[4], out[5]);
        }
    }

    /**
     * Reads numbers from SVG lists and path data: separators are white space and commas, and a
     * sign or a second decimal point starts a new number ("10-5", "1.5.5").
     */
    private static class NumberScanner {
        final String s;
        int pos;

        NumberScanner(String s) {
            this.s = s;
        }

        boolean atEnd() {
            return pos >= s.length();
        }

        char peek() {
            return s.charAt(pos);
        }

        void skipSeparators() {
            while (pos < s.length()) {
                char c = s.charAt(pos);
                if (c == ',' || Character.isWhitespace(c)) {
                    pos++;
                } else {
                    break;
                }
            }
        }

        /**
         * The next number, or NaN (and no advance) when there is none.
         */
        float nextFloat() {
            skipSeparators();
            int start = pos;
            int i = pos;
            int n = s.length();
            if (i < n && (s.charAt(i) == '+' || s.charAt(i) == '-')) {
                i++;
            }
            int digits = 0;
            while (i < n && Character.isDigit(s.charAt(i))) {
                i++;
                digits++;
            }
            if (i < n && s.charAt(i) == '.') {
                i++;
                while (i < n && Character.isDigit(s.charAt(i))) {
                    i++;
                    digits++;
                }
            }
            if (digits == 0) {
                pos = start;
                return Float.NaN;
            }
            if (i < n && (s.charAt(i) == 'e' || s.charAt(i) == 'E')) {
                int j = i + 1;
                if (j < n && (s.charAt(j) == '+' || s.charAt(j) == '-')) {
                    j++;
                }
                if (j < n && Character.isDigit(s.charAt(j))) {
                    while (j < n && Character.isDigit(s.charAt(j))) {
                        j++;
                    }
                    i = j;
                }
            }
            pos = i;
            try {
                return Float.parseFloat(s.substring(start, i));
            } catch (NumberFormatException e) {
                pos = start;
                return Float.NaN;
            }
        }

        /**
         * An arc flag: a single 0 or 1, which may run into the next number; -1 when missing.
         */
        int nextFlag() {
            skipSeparators();
            if (pos < s.length()) {
                char c = s.charAt(pos);
                if (c == '0' || c == '1') {
                    pos++;
                    return c - '0';
                }
            }
            return -1;
        }
    }
}

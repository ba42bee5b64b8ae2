/*
 * Lets the user pick a date stamp style from fourteen numbered options and saves the choice. Ids 0
 * and 1 are plain text rows, ids 2 to 7 show today's date in bundled fonts, and ids 8 to 13 show
 * SVG stickers. Sticker asset names depend on the current month or season and the device language.
 * Each row's radio icon is kept in styleViews, keyed by id, so a tap can repaint all of them. The
 * tapped id waits in selectedStyle until Done writes it to the DATE_STYLE_V2 preference and passes
 * the matching sticker to the application; Cancel discards it.
 */
package com.ixlevia.cameraplus.visual.components;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.appsflyer.adx.custom.R;
import com.ixlevia.cameraplus.core.CameraApplication;
import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.data.cookies.SvgCookies;
import com.ixlevia.photostudio.visual.components.svg.CookieRenderer;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class DateStylePickerDialog extends DialogFragment {

  /**
   * Id picked in this session. It starts as the stored preference and reaches storage only through
   * applySelectedStyle.
   */
  private int selectedStyle;
  /**
   * Radio icons keyed by style id; highlightSelected walks all of them, and both dialog buttons
   * clear the map.
   */
  private HashMap<Integer, ImageView> styleViews = new HashMap<Integer, ImageView>();

  public DateStylePickerDialog() {
  }

  /**
   * Static accessor for the stored style id, read through ServiceLocator's resource loader.
   */
  public static int getDateStyle() {
    return ServiceLocator.getResourceLoader().getIntOrZero("DATE_STYLE_V2");
  }

  /**
   * Builds a text-only row labelled with the string resource resurceId. The row and its radio icon
   * are both tagged with styleId, which the click handler and highlightSelected read back.
   */
  private View createStringItem(ViewGroup parent, final int styleId, int resurceId) {
    // Inflate the item into the parent container
    View styleItem = LayoutInflater.from(getActivity()).inflate(R.layout.item_date_style, parent, false);
    styleItem.setTag(com.bestselfie.camerahd.filter.R.id.custom_tag, styleId);

    // This item has a text view
    TextView text = (TextView) styleItem.findViewById(com.bestselfie.camerahd.filter.R.id.text_view);
    text.setText(resurceId);
    text.setVisibility(View.VISIBLE);

    // Radio button requires we keep a reference to the object
    int currentDatestyle = CameraApplication.getInstance().getPreferences().getIntOrZero("DATE_STYLE_V2");
    ImageView circle = (ImageView) styleItem.findViewById(com.bestselfie.camerahd.filter.R.id.check_box);
    circle.setTag(com.bestselfie.camerahd.filter.R.id.custom_tag, styleId);
    circle.setImageResource(styleId == currentDatestyle ? com.bestselfie.camerahd.filter.R.drawable.radiobtn_active
        : com.bestselfie.camerahd.filter.R.drawable.radiobtn);
    styleViews.put(styleId, circle);

    // A tap only records and highlights the id; nothing is saved until Done.
    styleItem.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        setSelectedStyle(styleId);
        highlightSelected((Integer) view.getTag(com.bestselfie.camerahd.filter.R.id.custom_tag));
      }
    });

    return styleItem;
  }
  
  /**
   * Builds a row that previews the sticker at asset path name. If the asset call throws
   * IOException, the stack trace is printed and the row still appears with no bitmap set.
   */
  private View createStickerItem(ViewGroup parent, final String name, final int styleId) {
    // Inflate the item into the parent container
    View styleItem = LayoutInflater.from(getActivity()).inflate(R.layout.item_date_style, parent, false);
    styleItem.setTag(com.bestselfie.camerahd.filter.R.id.custom_tag, styleId);
    
    
    // This item has a sticker
    ImageView sticker = (ImageView) styleItem.findViewById(com.bestselfie.camerahd.filter.R.id.sticker);
    sticker.setVisibility(View.VISIBLE);
    
    try {
    	
      com.larvalabs.svgandroid.SvgRenderer svgDecoder = com.larvalabs.svgandroid.d.a(getActivity().getAssets(),
      		name);
      
      // 0xff<<24 | 0xffffff evaluates to 0xFFFFFFFF, opaque white.
      svgDecoder.replaceColor(0, 0xff<<24 | 0xffffff );
      
      // The bitmap is twice the picture's width and the same height.
      Bitmap bitmap = Bitmap.createBitmap(svgDecoder.getPicture().getWidth()*2, svgDecoder.getPicture().getHeight(), Bitmap.Config.ARGB_8888);
      // Each axis scale is 70% of the bitmap size divided by the clip-bound size. For example, a
      // bitmap height of 200 and a clip height of 100 give sy = 1.4. The smaller of the two
      // factors is applied to both view axes, which keeps the aspect ratio.
      float sy = (float)bitmap.getHeight() / svgDecoder.getClipBounds().height() * 0.7f;
			float sx = (float)bitmap.getWidth() / svgDecoder.getClipBounds().width() * 0.7f;
			
			Canvas	canvas = new Canvas(bitmap);
			CookieRenderer.drawSvg(canvas, svgDecoder, new SvgCookies(""));
      sticker.setScaleX(Math.min(sy, sx));
      sticker.setScaleY(Math.min(sy, sx));
      sticker.setImageBitmap(bitmap);
    } catch (IOException e) {
      e.printStackTrace();
    }

    // Radio button requires we keep a reference to the object
    int currentDatestyle = CameraApplication.getInstance().getPreferences().getIntOrZero("DATE_STYLE_V2");
    ImageView circle = (ImageView) styleItem.findViewById(com.bestselfie.camerahd.filter.R.id.check_box);
    circle.setTag(com.bestselfie.camerahd.filter.R.id.custom_tag, styleId);
    circle.setImageResource(styleId == currentDatestyle ? com.bestselfie.camerahd.filter.R.drawable.radiobtn_active
        : com.bestselfie.camerahd.filter.R.drawable.radiobtn);
    styleViews.put(styleId, circle);

    styleItem.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        setSelectedStyle(styleId);
        highlightSelected((Integer) view.getTag(com.bestselfie.camerahd.filter.R.id.custom_tag));
      }
    });

    return styleItem;
  }
  
  /**
   * Ids 2 to 7 map to fonts/font1.ttf through fonts/font6.ttf, so 4 gives fonts/font3.ttf. Any
   * other id returns null.
   */
  public static String getFontPath(int styleId) {
	String fontName = null;
  	switch (styleId) {
    case 2:
		case 3:
    case 4:
		case 5:
    case 6:
		case 7:
			fontName = "fonts/font" + (styleId - 1) + ".ttf";
			break;
		default:
			break;
    }
	
	return fontName;
  }
  
  /**
   * Builds a row showing today's date in the device's short date format, set in the font asset at
   * fontPath. A null path keeps the TextView's default typeface.
   */
  private View createFontItem(ViewGroup parent, String fontPath, final int styleId) {
    // Inflate the item into the parent container
    View styleItem = LayoutInflater.from(getActivity()).inflate(R.layout.item_date_style, parent, false);
    styleItem.setTag(com.bestselfie.camerahd.filter.R.id.custom_tag, styleId);

    // This item has a text view
    TextView text = (TextView) styleItem.findViewById(com.bestselfie.camerahd.filter.R.id.text_view);
    text.setVisibility(View.VISIBLE);
    if (fontPath != null) {
		text.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), fontPath));
    }
	text.setText(DateFormat.getDateFormat(getActivity()).format(new Date(System.currentTimeMillis())));

    // Radio button requires we keep a reference to the object
    int currentDatestyle = CameraApplication.getInstance().getPreferences().getIntOrZero("DATE_STYLE_V2");
    ImageView circle = (ImageView) styleItem.findViewById(com.bestselfie.camerahd.filter.R.id.check_box);
    circle.setTag(com.bestselfie.camerahd.filter.R.id.custom_tag, styleId);
    circle.setImageResource(styleId == currentDatestyle ? com.bestselfie.camerahd.filter.R.drawable.radiobtn_active
        : com.bestselfie.camerahd.filter.R.drawable.radiobtn);
    styleViews.put(styleId, circle);

    styleItem.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        setSelectedStyle(styleId);
        highlightSelected((Integer) view.getTag(com.bestselfie.camerahd.filter.R.id.custom_tag));
      }
    });

    return styleItem;
  }
  
  /**
   * Maps the default locale's language to the suffix used in sticker asset names. German gives
   * "d", Italian "it", Russian "ru", French "fr" and Spanish "es"; every other language gives
   * "en".
   */
  private static String getLanguageCode() {
	  Locale current = Locale.getDefault();
	  String lang = "en";
	  if (current.getLanguage().equals(Locale.GERMAN.getLanguage())) {
		  lang = "d";
	  }
	  else
	  if (current.getLanguage().equals(Locale.US.getLanguage())) {
		  lang = "en";
	  }
	  else
	  if (current.getLanguage().equals(Locale.ITALY.getLanguage())) {
		  lang = "it";
	  }
	  else
	  if (current.getLanguage().equals("ru")) {
		  lang = "ru";
	  }
	  else
	  if (current.getLanguage().equals(Locale.FRENCH.getLanguage())) {
		  lang = "fr";
	  }
	  else
	  if (current.getLanguage().equals("es")) {
		  lang = "es";
	  }
	  else {
		  lang = "en";
	  }
	  
	  return lang;
  }
  
  /**
   * Ids 8 to 10 pick variants 1 to 3 for the current month, and ids 11 to 13 pick variants 1 to 3
   * for the current season. For example, id 12 in July with a French locale gives
   * stickers/2_summer_fr.svg. Other ids return null. The same id names a different asset as the
   * date changes.
   */
  public static String getStickerPath(int styleId) {
    String stickerName = null;
  
    switch (styleId) {
      case 8:
    	stickerName = "stickers/1_" + getMonthName() + "_" + getLanguageCode() + ".svg";
        break;
      case 9:
    	stickerName = "stickers/2_" + getMonthName() + "_" + getLanguageCode() + ".svg";
        break;
      case 10:
    	stickerName = "stickers/3_" + getMonthName() + "_" + getLanguageCode() + ".svg";
        break;
      case 11:
    	stickerName = "stickers/1_" + getSeasonName() + "_" + getLanguageCode() + ".svg";
        break;
      case 12:
    	stickerName = "stickers/2_" + getSeasonName() + "_" + getLanguageCode() + ".svg";
        break;
      case 13:
    	stickerName = "stickers/3_" + getSeasonName() + "_" + getLanguageCode() + ".svg";
        break;
      default:
        break;
    }

    return stickerName;
  }
  
  /**
   * Only the icon whose tag equals styleId gets the active drawable; every other icon gets the
   * inactive one.
   */
  private void highlightSelected(int styleId) {
    for (ImageView circle : styleViews.values()) {
      circle.setImageResource((Integer) circle.getTag(com.bestselfie.camerahd.filter.R.id.custom_tag) == styleId ?
          com.bestselfie.camerahd.filter.R.drawable.radiobtn_active : com.bestselfie.camerahd.filter.R.drawable.radiobtn);
    }
  }
  
  /**
   * Groups months in threes: December to February is winter, March to May spring, June to August
   * summer, and September to November autumn. A month value outside these twelve constants throws
   * RuntimeException.
   */
  private static String getSeasonName() {
  	Calendar c = Calendar.getInstance();
  	c.setTimeInMillis(System.currentTimeMillis());
  	switch (c.get(Calendar.MONTH)) {
  		case	Calendar.DECEMBER:
  		case	Calendar.JANUARY:
  		case	Calendar.FEBRUARY:
  			return	"winter";
  			
  		case	Calendar.MARCH:
  		case	Calendar.APRIL:
  		case	Calendar.MAY:
  			return	"spring";
  			
  		case	Calendar.JUNE:
  		case	Calendar.JULY:
  		case	Calendar.AUGUST:
  			return	"summer";
  			
  		case	Calendar.SEPTEMBER:
  		case	Calendar.OCTOBER:
  		case	Calendar.NOVEMBER:
  			return	"autumn";
  	}
  	throw new RuntimeException("wrong month");
  }
  
  /**
   * The returned text becomes part of a sticker asset name. January is spelled out, while the
   * other months use three-letter forms.
   */
  private static String getMonthName () {
	  	Calendar c = Calendar.getInstance();
	  	c.setTimeInMillis(System.currentTimeMillis());
	  	switch (c.get(Calendar.MONTH)) {
	  		case	Calendar.JANUARY:
	  			return	"january";

	  		case	Calendar.FEBRUARY:
	  			return	"feb";

	  		case	Calendar.MARCH:
	  			return	"mar";

	  		case	Calendar.APRIL:
	  			return	"apr";
	  			
	  		case	Calendar.MAY:
	  			return	"may";

	  		case	Calendar.JUNE:
	  			return	"jun";
	  			
	  		case	Calendar.JULY:
	  			return	"jul";
	  			
	  		case	Calendar.AUGUST:
	  			return	"aug";
	  			
	  		case	Calendar.SEPTEMBER:
	  			return	"sep";
	  			
	  		case	Calendar.OCTOBER:
	  			return	"oct";
	  			
	  		case	Calendar.NOVEMBER:
	  			return	"nov";
	  			
	  		case	Calendar.DECEMBER:
	  			return	"dec";
	  			
	  	}
	  	throw new RuntimeException("wrong month");
  }
  
  private void setSelectedStyle(int styleId) {
    this.selectedStyle = styleId;
  }

  /**
   * The id is stored as its decimal string. For sticker ids, the result of
   * com.larvalabs.svgandroid.d.a on the asset path is handed to the application. Other ids set it
   * to null. If that call throws IOException, the exception is ignored and setSvgDecoder is not
   * called.
   */
  private void applySelectedStyle() {
	CameraApplication.getInstance().getPreferences().putString("DATE_STYLE_V2", String.valueOf(selectedStyle));
	String	stickerPath = getStickerPath(selectedStyle);
    if (stickerPath != null) {
      com.larvalabs.svgandroid.SvgRenderer svgDecoder;
      try {
        svgDecoder = com.larvalabs.svgandroid.d.a(getContext().getAssets(),
                stickerPath);
        CameraApplication.getInstance().setSvgDecoder(svgDecoder);
      } catch (IOException e) {
      }
    }
    else {
    	CameraApplication.getInstance().setSvgDecoder((com.larvalabs.svgandroid.SvgRenderer)null);
    }
  }

  /**
   * Rows are added in id order from 0 to 13, so each row's child index equals its style id.
   */
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    View container = View.inflate(getActivity(), R.layout.dialog_date_style, null);
    final ViewGroup parent = (ViewGroup) container.findViewById(com.bestselfie.camerahd.filter.R.id.container);
    final ScrollView scroll = (ScrollView) container.findViewById(com.bestselfie.camerahd.filter.R.id.container_scroll);

    parent.addView(createStringItem(parent, 0, com.bestselfie.camerahd.filter.R.string.do_not_use));
    parent.addView(createStringItem(parent, 1, com.bestselfie.camerahd.filter.R.string.random));
    parent.addView(createFontItem(parent, getFontPath(2), 2));
    parent.addView(createFontItem(parent, getFontPath(3), 3));
    parent.addView(createFontItem(parent, getFontPath(4), 4));
    parent.addView(createFontItem(parent, getFontPath(5), 5));
	parent.addView(createFontItem(parent, getFontPath(6), 6));
	parent.addView(createFontItem(parent, getFontPath(7), 7));
	parent.addView(createStickerItem(parent, getStickerPath(8), 8));
	parent.addView(createStickerItem(parent, getStickerPath(9), 9));
	parent.addView(createStickerItem(parent, getStickerPath(10), 10));
	parent.addView(createStickerItem(parent, getStickerPath(11), 11));
	parent.addView(createStickerItem(parent, getStickerPath(12), 12));
	parent.addView(createStickerItem(parent, getStickerPath(13), 13));
	
    // Read after the rows exist, so it matches the icon already shown as active. Pressing Done
    // without a tap saves the stored id again.
    selectedStyle = CameraApplication.getInstance().getPreferences().getIntOrZero("DATE_STYLE_V2");

    // Posted so the scroll runs after layout, when child positions are known.
    // getChildAt(selectedStyle) relies on the stored id being a child index from 0 to 13.
    container.post(new Runnable() {
      @Override
      public void run() {
        scroll.smoothScrollTo(0, (int) parent.getChildAt(selectedStyle).getY());
      }
    });

    View doneBtn = container.findViewById(com.bestselfie.camerahd.filter.R.id.done_btn);
    View cancelBtn = container.findViewById(com.bestselfie.camerahd.filter.R.id.cancel_btn);

    doneBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Done saves first, then clears the icon map and closes the dialog.
        applySelectedStyle();
        styleViews.clear();
        DateStylePickerDialog.this.dismiss();
      }
    });

    cancelBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Cancel closes the dialog without saving, so the stored style stays as it was.
        styleViews.clear();
        DateStylePickerDialog.this.dismiss();
      }
    });

    Dialog d = new Dialog(getActivity(), com.bestselfie.camerahd.filter.R.style.DialogFragment);
    d.setContentView(container);

    return d;
  }
}

package com.quaravex.nitro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.widget.NestedScrollView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quaravex.nitro.api.APIManager;
import com.quaravex.nitro.interfaces.Renderable;
import com.quaravex.nitro.managers.LocalizationManager;
import com.quaravex.nitro.managers.SettingsManager;
import com.quaravex.nitro.templates.RenderableFrameLayout;
import com.quaravex.nitro.tools.DialogUtils;
import com.quaravex.nitro.tools.NitroLogger;
import com.quaravex.nitro.tools.NitroUtilsKt;
import com.quaravex.nitro.tools.Property;
import com.quaravex.nitro.tools.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builder that abstracts the creation of a Nitro Dialog.
 */
public class NitroDialogBuilder
{

	public static final String DIALOG_TYPE_STANDARD = "dialog_layout_standard";
	public static final String DIALOG_TYPE_LIST = "dialog_layout_list";
	public static final String DIALOG_TYPE_DYNAMIC_RENDER = "dialog_layout_dynamic_render";

	/**
	 * Keyed by button index, so setting the same index twice keeps only the last text. Empty texts
	 * are never stored.
	 */
	private HashMap<Integer, String> mButtons = new HashMap<>();
	private String mContentBackground = null;
	private String mBackground = null;
	private String mWindowBackground = null;
	private String mPositiveButtonBackground = null;
	private String mPositiveButtonTextColor = null;
	private String mPopupKey = null;
	private String mTitle = null;
	private String mTitleSize = null;
	private String mTitleGravity = null;
	private String mTitleIcon = null;
	private String mInputDescription = null;
	private String mMessage = null;
	private String mMessageMarginStart = null;
	private String mMessageMarginEnd = null;
	private Boolean mMessageBackgroundEnabled = null;
	private String mImageURL = null;
	private String mImageWidth;
	private String mImageHeight;
	private String scaleType;
	private boolean mShouldChangeImageSizeInUrl;
	private String mImageAlias;
	private NitroDialog.NitroDialogDelegate mDelegate = null;
	private NitroDialog.ButtonOrientation mButtonOrientation = null;
	private String voucherTextInputHint = null;
	private int voucherInputType = 0;
	private String mHtml = null;
	private String mBodyHtml = null;
	/**
	 * Template file loaded by embedHTML at the moment each HTML setter runs. It must be set before
	 * setHTML, setBodyHTML, setMessage, setHeader, setDialogFooter or setFooters, because content
	 * already embedded keeps the old template.
	 */
	private String mHtmlTemplateName = "dialog_template.html";
	private String mHeader = null;
	private String mDialogFooter = null;
	private String mPaddingLeft = null;
	private String mPaddingRight = null;
	private String mPaddingTop = null;
	private String mPaddingBottom = null;
	private ContentType mFooterContentType = null;

	private boolean isVoucher = false;
	private List<Object> mFooters = null;
	private boolean mJavaScriptEnabled = false;

	private HashMap<String, Object> mData = null;
	/**
	 * Defaults to the standard layout. show() inflates the layout with this name unless a layout
	 * name is set, and always uses it to choose how content is passed to the dialog.
	 */
	private String mDialogType = DIALOG_TYPE_STANDARD;
	private String mLayoutName = null;
	private String mStructureId = null;
	private String extraDataTemplateUniqueName;

	private ContentType mMessageContentType = null;
	private boolean mCancelable = true;
	private boolean mShouldShowProgressDialog = false;
	private boolean mFullScreen = false;
	/**
	 * Float.MAX_VALUE means no ratio was set. show() sizes the window by ratio only when both
	 * width and height differ from it; otherwise it falls back to the configured margins.
	 */
	private float mWidthRatio = Float.MAX_VALUE;
	private float mHeightRatio = Float.MAX_VALUE;

	private Library.ActionCallback mActionCallback;

	/**
	 * Enum that describes the Content Types supported by the Nitro Dialog
	 */
	public enum ContentType
	{
		HTML,
		PLAIN,
		STRUCTURE_HTML_URL
	}

	private Integer mThemeResId = null;

	private Context mContext;

	/**
	 * Constructor used to instantiate a Nitro Dialog Builder
	 * @param context Context used to instantiate the Nitro Dialog
	 */
	@SuppressWarnings("unused")
	public NitroDialogBuilder(Context context)
	{
		super();
		mContext = context;
	}

	/**
	 * Sets the Action Callback for the Nitro Dialog
	 * @param actionCallback Action Callback object
	 * @return NitroDialogBuilder instance
	 */
	@SuppressWarnings("unused")
	public NitroDialogBuilder setActionCallback(Library.ActionCallback actionCallback)
	{
		this.mActionCallback = actionCallback;
		return this;

	}

	/**
	 * Sets the right background color for the Nitro Dialog
	 * @param backgroundColor Hex String representing the color to set
	 * @return NitroDialogBuilder instance
	 */
	@SuppressWarnings("unused")
	public NitroDialogBuilder setBackground(String backgroundColor)
	{
		mBackground = backgroundColor;
		return this;
	}

	/**
	 * Sets the Body HTML for the Nitro Dialog
	 * @param html HTML content to set
	 * @return NitroDialogBuilder instance
	 */
	@SuppressWarnings({"unused", "UnusedReturnValue"})
	public NitroDialogBuilder setBodyHTML(String html)
	{
		// Embedding happens now, with whatever template name is set at this point.
		mBodyHtml = embedHTML(html);
		return this;
	}

	/**
	 * Sets a Button with appropriate text and position
	 * @param buttonText Text for the Button
	 * @param buttonIndex Position for the Button
	 * @return NitroDialogBuilder instance
	 */
	@SuppressWarnings("UnusedReturnValue")
	public NitroDialogBuilder setButton(String buttonText, int buttonIndex)
	{
		// Null or empty text is ignored, leaving any earlier text at that index in place.
		if (TextUtils.isEmpty(buttonText))
		{
			return this;
		}

		mButtons.put(buttonIndex, buttonText);
		return this;
	}

	/**
	 * Sets the dialog's buttons orientation
	 * @param buttonOrientation Button orientation to use
	 * @return NitroDialogBuilder instance
	 */
	@SuppressWarnings({"UnusedReturnValue", "WeakerAccess"})
	public NitroDialogBuilder setButtonOrientation(NitroDialog.ButtonOrientation buttonOrientation)
	{
		mButtonOrientation = buttonOrientation;
		return this;
	}

	/**
	 * Sets whether the dialog is cancelable
	 * @param cancelable Whether the Dialog is cancelable
	 * @return NitroDialogBuilder instance
	 */
	@SuppressWarnings({"UnusedReturnValue", "unused", "WeakerAccess"})
	public NitroDialogBuilder setCancelable(boolean cancelable)
	{
		mCancelable = cancelable;
		return this;
	}

	/**
	 * Sets the right background color for the Nitro Dialog content
	 * @param backgroundColor Hex String representing the color to set
	 * @return NitroDialogBuilder instance
	 */
	@SuppressWarnings({"UnusedReturnValue", "unused", "WeakerAccess"})
	public NitroDialogBuilder setContentBackground(String backgroundColor)
	{
		mContentBackground = backgroundColor;
		return this;
	}


	/**
	 * Sets data for the Nitro Dialog
	 * @param data Data to set
	 * @return NitroDialogBuilder instance
	 */
	@SuppressWarnings({"unused", "UnusedReturnValue"})
	public NitroDialogBuilder setData(HashMap<String, Object> data)
	{
		mData = data;
		return this;
	}

	/**
	 * Sets the Delegate for the Nitro Dialog
	 * @param dialogDelegate Delegate to set
	 * @return NitroDialogBuilder instance
	 */
	@SuppressWarnings("UnusedReturnValue")
	public NitroDialogBuilder setDelegate(NitroDialog.NitroDialogDelegate dialogDelegate)
	{
		mDelegate = dialogDelegate;
		return this;
	}

	/**
	 * sets the dialog footer
	 *
	 * @param dialogFooter Footer content
	 * @param contentType Type of the footer content
	 * @return NitroDialogBuilder instance
	 */
	public NitroDialogBuilder setDialogFooter(String dialogFooter, ContentType contentType)
	{
		// Only HTML footers are wrapped in the template; other content types are stored as given.
		if (contentType == ContentType.HTML)
		{
			mDialogFooter = embedHTML(dialogFooter);
		}
		else
		{
			mDialogFooter = dialogFooter;
		}

		mFooterContentType = contentType;
		return this;
	}

	// DIALOG LAYOUT TYPES
	/**
	 * Sets the Dialog Type
	 * @param dialogType Dialog Type to set
	 * @return NitroDialogBuilder instance
	 */
	@SuppressWarnings("UnusedReturnValue")
	public NitroDialogBuilder setDialogType(String dialogType)
	{
		mDialogType = dialogType;
		return this;
	}

	/**
	 * Sets the name of the substructure that receives the dialog data as custom properties
	 * @param name Unique name of the template substructure
	 * @return NitroDialogBuilder instance
	 */
	@SuppressWarnings("unused")
	public NitroDialogBuilder setExtraDataTemplateName(String name)
	{
		this.extraDataTemplateUniqueName = name;
		return this;
	}

	/**
	 * Sets Nitro Dialog's Footers
	 * @param footers footers to set
	 * @return NitroDialogBuilder instance
	 */
	@SuppressWarnings({"unused", "UnusedReturnValue"})
	public NitroDialogBuilder setFooters(List<Object> footers)
	{
		// A null or empty list leaves any earlier footers as they were.
		if (footers == null || footers.isEmpty())
			return this;

		mFooters = new ArrayList<>();

		for (int i = 0; i < footers.size(); i++)
		{
			// Each footer must be a Map. It is copied so the "text" and "isChecked" writes below
			// go to the copy rather than the caller's map.
			mFooters.add(new HashMap((Map) footers.get(i)));
			HashMap<String,Object> currentFooter = (HashMap<String, Object>) mFooters.get(i);

			// The type match ignores case, so "html" and "Html" both get their text embedded in
			// the template.
			if (currentFooter.containsKey("type") && ContentType.HTML.name().equals(String.valueOf(currentFooter.get("type")).toUpperCase()))
			{
				currentFooter.put("text", embedHTML(Utils.getLocalizedString(currentFooter.get("text"))));
			}

			// Set the check box state from the setting(s) referenced by the footer
			if(currentFooter.containsKey("settingKey"))
			{
				try
				{
					Object settingKey = currentFooter.get("settingKey");
					// With a list of keys, the box is checked only if every referenced setting is
					// true. The first value seeds the result and later ones are ANDed, e.g. [true,
					// true, false] gives false.
					if(settingKey instanceof ArrayList)
					{
						Boolean isValueTrue = null;
						for(String key : (ArrayList<String>) settingKey)
						{
							Property<?> settingProperty = Utils.getSettingsProperty(key);
							isValueTrue = isValueTrue == null ? (Boolean) settingProperty.getValue() : isValueTrue && (Boolean) settingProperty.getValue();
						}
						currentFooter.put("isChecked", isValueTrue );
					}
					else
					{
						// A single key is trimmed before lookup, and "isChecked" is written only
						// when the setting has a value.
						Property<?> settingProperty = Utils.getSettingsProperty(String.valueOf(settingKey).trim());
						if(settingProperty != null & settingProperty.getValue() != null)
						{
							currentFooter.put("isChecked", settingProperty.getValue());
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					NitroLogger.logErrorThrowableFormat(e, "no property %s found for the check box ", currentFooter.get("settingKey"));
				}
			}
		}

		return this;

	}

	/**
	 * Sets whether the Nitro Dialog is FullScreen
	 * @param isFullScreen Whether the dialog is in full screen
	 * @return NitroDialogBuilder instance
	 */
	@SuppressWarnings("UnusedReturnValue")
	public NitroDialogBuilder setFullScreen(boolean isFullScreen)
	{
		mFullScreen = isFullScreen;
		return this;
	}

	/**
	 * Sets the HTML to be used by the Nitro Dialog
	 * @param html HTML to be used in the Nitro Dialog
	 * @return NitroDialogBuilder instance
	 */
	@SuppressWarnings({"UnusedReturnValue", "WeakerAccess"})
	public NitroDialogBuilder setHTML(String html)
	{
		mHtml = embedHTML(html);
		return this;
	}

	/**
	 * Sets the html Template name to be used by the Nitro Dialog
	 *
	 * @param htmlTemplateName File name of the html template to use in the Nitro Dialog
	 * @return NitroDialogBuilder instance
	 */
	@SuppressWarnings("unused")
	public NitroDialogBuilder setHTMLTemplateName(String htmlTemplateName)
	{
		mHtmlTemplateName = htmlTemplateName;
		return this;
	}

	/**
	 * Sets the header for the Nitro Dialog
	 * @param header String that represents the Header
	 * @param contentType Type of the header
	 * @return NitroDialogBuilder instance
	 */
	@SuppressWarnings({"UnusedReturnValue", "WeakerAccess"})
	public NitroDialogBuilder setHeader(String header, ContentType contentType)
	{
		// An empty header is ignored and any earlier header is kept.
		if (TextUtils.isEmpty(header))
		{
			return this;
		}

		mHeader = header;

		if (contentType == ContentType.HTML)
		{
			mHeader = embedHTML(header);
		}

		return this;

	}

	/**
	 * Sets the header for the Nitro dialog
	 * @param header String that represents the Header
	 * @return NitroDialogBuilder instance
	 */
	@SuppressWarnings("UnusedReturnValue")
	public NitroDialogBuilder setHeader(String header)
	{
		// The single-argument form always treats the header as HTML.
		return setHeader(header, ContentType.HTML);
	}

	/**
	 * Sets the image alias for the Nitro Dialog
	 * @param imageAlias Alias of the image
	 * @return NitroDialogBuilder instance
	 */
	@SuppressWarnings("unused")
	public NitroDialogBuilder setImageAlias(String imageAlias)
	{
		this.mImageAlias = imageAlias;
		return this;
	}

	/**
	 * Sets the Image height for the Nitro Dialog
	 * @param imageHeight String that holds the image height for the dialog
	 * @return NitroDialogBuilder instance
	 */
	@SuppressWarnings("unused")
	public NitroDialogBuilder setImageHeight(String imageHeight)
	{
		mImageHeight = imageHeight;
		return this;
	}

	/**
	 * Sets the image scale type for the Nitro Dialog
	 * @param scaleType Scale type of the image
	 * @return NitroDialogBuilder instance
	 */
	@SuppressWarnings("unused")
	public NitroDialogBuilder setImageScaleType(String scaleType)
	{
		this.scaleType = scaleType;
		return this;
	}

	/**
	 * Sets the Image for the Nitro Dialog
	 * @param imageURL Image Uri String
	 * @return NitroDialogBuilder instance
	 */
	@SuppressWarnings("unused")
	public NitroDialogBuilder setImageURL(String imageURL)
	{
		mImageURL = imageURL;
		return this;
	}

	/**
	 * Sets the image width for the Nitro Dialog
	 * @param imageWidth String that holds the image width for the dialog
	 * @return NitroDialogBuilder instance
	 */
	@SuppressWarnings({"unused", "WeakerAccess"})
	public NitroDialogBuilder setImageWidth(String imageWidth)
	{
		mImageWidth = imageWidth;
		return this;
	}

	/**
	 * sets an input description under the edit text
	 *
	 * @param inputDescription Description to show under the input
	 * @return NitroDialogBuilder instance
	 */
	public NitroDialogBuilder setInputDescription(String inputDescription)
	{

		mInputDescription = inputDescription;
		return this;
	}

	/**
	 * Sets this Dialog as a voucher-like dialog, for messages that require user input.
	 *
	 * @param isVoucher Whether to mark the Dialog as a voucher or not
	 * @return NitroDialogBuilder instance
	 */
	@SuppressWarnings("unused")
	public NitroDialogBuilder setIsVoucher(boolean isVoucher)
	{
		this.isVoucher = isVoucher;
		return this;
	}

	/**
	 * Sets whether the Dialog should use javascript or not
	 * @param javaScriptEnabled Whether JavaScript should be enabled in this Dialog or not
	 * @return NitroDialogBuilder instance
	 */
	@SuppressWarnings({"unused", "UnusedReturnValue"})
	public NitroDialogBuilder setJavaScriptEnabled(Boolean javaScriptEnabled)
	{
		mJavaScriptEnabled = javaScriptEnabled;
		return this;
	}

	/**
	 * Sets a custom layout resource for the Nitro Dialog
	 * @param layoutId Name of the custom layout to set for the Nitro Dialog
	 * @return NitroDialogBuilder instance
	 */
	@SuppressWarnings("UnusedReturnValue")
	public NitroDialogBuilder setLayoutName(String layoutId)
	{
		mLayoutName = layoutId;
		return this;
	}

	/**
	 * Sets the Nitro Dialog's Message
	 * @param message Message for the Nitro Dialog
	 * @return NitroDialogBuilder instance
	 */
	@SuppressWarnings("UnusedReturnValue")
	public NitroDialogBuilder setMessage(String message)
	{
		// The single-argument form always treats the message as HTML.
		return setMessage(message, ContentType.HTML);
	}

	/**
	 * Sets the Nitro Dialog's Message
	 * @param message Message for the Nitro Dialog
	 * @param contentType Type of the message
	 * @return NitroDialogBuilder instance
	 */
	@SuppressWarnings({"UnusedReturnValue"})
	public NitroDialogBuilder setMessage(String message, ContentType contentType)
	{
		mMessage = message;

		// Plain and STRUCTURE_HTML_URL messages are kept raw. For STRUCTURE_HTML_URL the message
		// is a structure id that setStandardTemplate fetches.
		if (contentType == ContentType.HTML)
		{
			mMessage = embedHTML(message);
		}

		mMessageContentType = contentType;
		return this;

	}

	/**
	 * Sets whether the Dialog should show the Message's Background. If null
	 * is passed, whether the Message's background is showed or not is decided
	 * by the Dialog layout
	 *
	 * @param isMessageBackgroundEnabled whether the message info has a background or not
	 * @return NitroDialogBuilder instance
	 */
	@SuppressWarnings("WeakerAccess")
	public NitroDialogBuilder setMessageBackgroundEnabled(Boolean isMessageBackgroundEnabled)
	{
		this.mMessageBackgroundEnabled = isMessageBackgroundEnabled;
		return this;
	}

	/**
	 * Sets the Message's margin end
	 * @param messageMarginEnd String that holds the Message's end margin
	 * @return NitroDialogBuilder instance
	 */
	@SuppressWarnings({"UnusedReturnValue", "unused", "WeakerAccess"})
	public NitroDialogBuilder setMessageMarginEnd(String messageMarginEnd)
	{
		mMessageMarginEnd = messageMarginEnd;
		return this;
	}

	/**
	 * Sets the Message's margin start
	 * @param messageMarginStart String that holds the Message's start margin
	 * @return NitroDialogBuilder instance
	 */
	@SuppressWarnings({"UnusedReturnValue", "WeakerAccess"})
	public NitroDialogBuilder setMessageMarginStart(String messageMarginStart)
	{
		mMessageMarginStart = messageMarginStart;
		return this;
	}

	/**
	 * Sets the bottom padding
	 * @param paddingBottom Padding bottom for the Nitro Dialog
	 * @return NitroDialogBuilder instance
	 */
	@SuppressWarnings("unused")
	public NitroDialogBuilder setPaddingBottom(String paddingBottom)
	{
		this.mPaddingBottom = paddingBottom;
		return this;
	}

	/**
	 * Sets the left padding
	 * @param paddingLeft Padding left for the Nitro Dialog
	 * @return NitroDialogBuilder instance
	 */
	@SuppressWarnings("unused")
	public NitroDialogBuilder setPaddingLeft(String paddingLeft)
	{
		this.mPaddingLeft = paddingLeft;
		return this;
	}

	/**
	 * Sets the right padding
	 * @param paddingRight Padding right for the Nitro Dialog
	 * @return NitroDialogBuilder instance
	 */
	@SuppressWarnings("unused")
	public NitroDialogBuilder setPaddingRight(String paddingRight)
	{
		this.mPaddingRight = paddingRight;
		return this;
	}

	/**
	 * Sets the top padding
	 * @param paddingTop Padding top for the Nitro Dialog
	 * @return NitroDialogBuilder instance
	 */
	@SuppressWarnings("unused")
	public NitroDialogBuilder setPaddingTop(String paddingTop)
	{
		this.mPaddingTop = paddingTop;
		return this;
	}

	/**
	 * Sets the popup key
	 * @param popupKey Popup Key for the Nitro Dialog
	 * @return NitroDialogBuilder instance
	 */
	@SuppressWarnings("unused")
	public NitroDialogBuilder setPopupKey(String popupKey)
	{
		this.mPopupKey = popupKey;
		return this;
	}

	/**
	 * Sets the background color for the positive button
	 * @param backgroundColor Hex String representing the color to set
	 * @return NitroDialogBuilder instance
	 */
	@SuppressWarnings({"UnusedReturnValue", "WeakerAccess"})
	public NitroDialogBuilder setPositiveButtonBackground(String backgroundColor)
	{
		mPositiveButtonBackground = backgroundColor;
		return this;
	}

	/**
	 * Sets the text color for the positive button
	 * @param textColor Hex String representing the color to set
	 * @return NitroDialogBuilder instance
	 */
	@SuppressWarnings({"UnusedReturnValue", "WeakerAccess"})
	public NitroDialogBuilder setPositiveButtonTextColor(String textColor)
	{
		mPositiveButtonTextColor = textColor;
		return this;
	}

	/**
	 * Sets whether the image size is applied to the image url
	 *
	 * @param shouldChangeImageSizeInUrl Whether the image size should be set in the url
	 * @return NitroDialogBuilder instance
	 */
	@SuppressWarnings({"UnusedReturnValue", "WeakerAccess"})
	public NitroDialogBuilder setShouldChangeImageSizeInUrl(boolean shouldChangeImageSizeInUrl)
	{
		mShouldChangeImageSizeInUrl = shouldChangeImageSizeInUrl;
		return this;
	}

	/**
	 * Sets the id of the structure rendered in the dialog's renderable view
	 * @param structureId Id of the structure
	 * @return NitroDialogBuilder instance
	 */
	@SuppressWarnings({"UnusedReturnValue"})
	public NitroDialogBuilder setStructureId(String structureId)
	{
		mStructureId = structureId;
		return this;
	}

	/**
	 * Sets the theme for the Nitro Dialog
	 * @param themeResId Theme resource to set for the NitroDialog
	 * @return NitroDialogBuilder instance
	 */
	@SuppressWarnings("unused")
	public NitroDialogBuilder setTheme(Integer themeResId)
	{
		mThemeResId = themeResId;
		return this;
	}

	/**
	 * Sets the Title for the Nitro Dialog
	 * @param title String that represents the Title
	 * @return NitroDialogBuilder instance
	 */
	@SuppressWarnings({"UnusedReturnValue"})
	public NitroDialogBuilder setTitle(String title)
	{
		mTitle = title;
		return this;
	}

	/**
	 * Sets the Title's text gravity for the Nitro Dialog
	 * @param textGravity String that represents the Title's text gravity
	 * @return NitroDialogBuilder instance
	 */
	@SuppressWarnings({"UnusedReturnValue", "WeakerAccess"})
	public NitroDialogBuilder setTitleGravity(String textGravity)
	{
		mTitleGravity = textGravity;
		return this;
	}

	/**
	 * Sets the Icon that should be showed next to the Dialog's Title
	 * @param icon String that represents the Icon to be used
	 * @return NitroDialogBuilder instance
	 */
	@SuppressWarnings({"UnusedReturnValue"})
	public NitroDialogBuilder setTitleIcon(String icon)
	{
		mTitleIcon = icon;
		return this;
	}

	/**
	 * Sets the Title's text size for the Nitro Dialog
	 * @param textSize String that represents the Title's text size
	 * @return NitroDialogBuilder instance
	 */
	@SuppressWarnings({"UnusedReturnValue", "WeakerAccess"})
	public NitroDialogBuilder setTitleSize(String textSize)
	{
		mTitleSize = textSize;
		return this;
	}

	/**
	 * Sets the voucher's input type
	 * @param inpuType Input type as a numeric String
	 * @return NitroDialogBuilder instance
	 */
	@SuppressWarnings("unused")
	public NitroDialogBuilder setVoucherInputType(String inpuType)
	{
		// The hint type arrives as text, so a non-numeric string throws NumberFormatException
		// here.
		voucherInputType = Integer.valueOf(inpuType);
		return this;
	}

	/**
	 * Sets the voucher's input hint
	 * @param textHint String that represents the voucher's text hint
	 * @return NitroDialogBuilder instance
	 */
	@SuppressWarnings({"unused", "WeakerAccess"})
	public NitroDialogBuilder setVoucherTextInputHint(String textHint)
	{
		voucherTextInputHint = textHint;
		return this;
	}

	/**
	 * Sets the right background color for the Nitro Dialog window
	 * @param backgroundColor Hex String representing the color to set
	 * @return NitroDialogBuilder instance
	 */
	@SuppressWarnings({"unused", "UnusedReturnValue", "WeakerAccess"})
	public NitroDialogBuilder setWindowBackground(String backgroundColor)
	{
		mWindowBackground = backgroundColor;
		return this;
	}

	/**
	 * @param windowRatio if jsonString is a valid json string than the width and height keys will be used to calculate the view's size
	 *                    else the value will be used to calculate both
	 * @return NitroDialogBuilder instance
	 */
	@SuppressWarnings({"unused", "UnusedReturnValue"})
	public NitroDialogBuilder setWindowRatio(String windowRatio)
	{
		// An empty value leaves the previous ratio, which by default is unset.
		if(TextUtils.isEmpty(windowRatio))
			return this;

		// A value that is not a JSON object is read as one float for both axes, e.g. "0.9" gives
		// 90% of the visible width and height. A JSON object must carry both "width" and "height".
		JsonObject ratioObject = Utils.parseJsonObject(windowRatio);
		if(ratioObject == null)
		{
			mWidthRatio = Float.parseFloat(windowRatio);
			mHeightRatio = Float.parseFloat(windowRatio);
		}
		else
		{
			mWidthRatio = ratioObject.get("width").getAsFloat();
			mHeightRatio = ratioObject.get("height").getAsFloat();
		}

		return this;
	}

	/**
	 * Creates the Nitro Dialog using the attributes set to the Builder
	 * @return NitroDialog instance
	 */
	@SuppressWarnings("UnusedReturnValue")
	public NitroDialog show()
	{
		Dialog loadingDialog;
		NitroDialog nitroDialog;

		// An explicit theme takes precedence, and the full screen flag is only passed when no
		// theme is set.
		if (mThemeResId != null)
		{
			nitroDialog = new NitroDialog(mContext, mThemeResId);
		}
		else
		{
			nitroDialog = new NitroDialog(mContext, mFullScreen);
		}


		// A layout name overrides the dialog type for inflation only; the dialog type still
		// decides the content setup below.
		int layoutId = (!TextUtils.isEmpty(mLayoutName) ? Utils.getLayoutResourceId(mLayoutName) : Utils.getLayoutResourceId(mDialogType));
		try
		{
			// The layout root must be a NestedScrollView. Any inflation, cast or structure failure
			// is printed, and the dialog is still configured and shown.
			NestedScrollView view = (NestedScrollView) LayoutInflater.from(mContext).inflate(layoutId, null, false);

			nitroDialog.setJavaScriptEnabled(mJavaScriptEnabled);
			nitroDialog.setView(view);

			if(mStructureId != null)
			{
				RenderableFrameLayout dialogRenderableView = (RenderableFrameLayout) view.findViewById(R.id.dialog_renderable_view);
				// The structure is fetched remotely when that is configured or no config structure
				// is cached. Otherwise it is looked up in the cached config, and nothing is
				// rendered if the id is not found there.
				if(Utils.isNetworkConnected() || SettingsManager.getInstance().configStructure.getValue() == null)
				{
					APIManager.getInstance().performCall("structure", "structure", (apiCall, params, response, errorMessage, statusCode) ->
					{
						// Dialog data is merged into the named template substructure before the
						// JSON reaches the view, so the rendered template can read it.
						addExtraData((JsonObject) response);
						dialogRenderableView.setJson(response);
						dialogRenderableView.render(Utils.buildUriWithScheme(Renderable.STRUCTURE_CUSTOM_SCHEME, mStructureId), data -> { });
					}, mStructureId, false, APIManager.getDefaultParamsForService("structure"));
				}
				else
				{
					JsonElement itemElement = Utils.findSubstructureByName(SettingsManager.getInstance().configStructure.getValue(), mStructureId);
					if (itemElement != null)
					{
						dialogRenderableView.setJson(itemElement);
						dialogRenderableView.render(Utils.buildUriWithScheme(Renderable.STRUCTURE_CUSTOM_SCHEME, mStructureId), data -> { });
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		nitroDialog.setButtonOrientation(mButtonOrientation);

		// Loop through param for every button
		for (int buttonIndex : mButtons.keySet())
		{
			nitroDialog.setButton(buttonIndex, mButtons.get(buttonIndex), nitroDialog);
		}

		nitroDialog.setDialogDelegate(mDelegate);
		nitroDialog.setTitle(mTitle);
		nitroDialog.setPopupKey(mPopupKey);
		nitroDialog.setBodyHTML(mBodyHtml);
		nitroDialog.setTitleSize(mTitleSize);
		nitroDialog.setTitleGravity(mTitleGravity);
		nitroDialog.setTitleIcon(mTitleIcon);
		nitroDialog.setContentBackground(mContentBackground);
		nitroDialog.setBackground(mBackground);
		nitroDialog.setWindowBackground(mWindowBackground);
		nitroDialog.setPositiveButtonBackground(mPositiveButtonBackground);
		nitroDialog.setPositiveButtonTextColor(mPositiveButtonTextColor);
		nitroDialog.setHeader(mHeader);
		nitroDialog.setActionCallback(mActionCallback);
		nitroDialog.setMessageMarginStart(mMessageMarginStart);
		nitroDialog.setMessageMarginEnd(mMessageMarginEnd);
		nitroDialog.setPaddingLeft(mPaddingLeft);
		nitroDialog.setPaddingRight(mPaddingRight);
		nitroDialog.setPaddingTop(mPaddingTop);
		nitroDialog.setPaddingBottom(mPaddingBottom);
		nitroDialog.setIsVoucher(isVoucher);
		nitroDialog.setInputDescription(mInputDescription);
		nitroDialog.setVoucherTextInputHint(voucherTextInputHint);
		nitroDialog.setTextInputLayoutInputType(voucherInputType);

		// Create loading dialog
		String pleaseWaitText = LocalizationManager.getInstance().getTranslatedStringById(R.string.loading);
		// Created for every dialog, but shown only when setStandardTemplate requests it for a
		// structure fetch.
		loadingDialog = DialogUtils.createLoadingDialog(mContext, pleaseWaitText, false);

		// Set right message builder type
		if (mDialogType.equals(DIALOG_TYPE_STANDARD))
		{
			// Set up standard dialog layout
			setStandardTemplate(nitroDialog, loadingDialog);
		}
		else if (mDialogType.equals(DIALOG_TYPE_LIST))
		{
			// Set up list dialog layout
			nitroDialog.setData(mData);
		}
		else if (mDialogType.equals(DIALOG_TYPE_DYNAMIC_RENDER))
		{
			// Set up dynamic render dialog layout
			nitroDialog.setData(mData);
		}

		nitroDialog.setFooters(mFooters);
		nitroDialog.setCancelable(mCancelable);
		nitroDialog.setMessageBackgroundEnabled(mMessageBackgroundEnabled);

		// The context must be an Activity. Nothing is shown while it is finishing, but the window
		// size below is still applied.
		if (!((Activity) mContext).isFinishing())
		{
			// Show the Dialog
			nitroDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			// The soft input mode is set before showing so the window resizes when the keyboard
			// opens.
			nitroDialog.show();
			// Clear the flags that keep the dialog from receiving focus and the keyboard
			nitroDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
					| WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

			// Show loading dialog only if it's meant to be shown
			if (mShouldShowProgressDialog && loadingDialog != null)
			{
				loadingDialog.show();
			}
		}

		// Dialog Size
		Window window = nitroDialog.getWindow();
		Rect displayRectangle = new Rect();

		if (window != null)
		{
			// Ratios and margins are measured against the decor view's visible display frame.
			window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);

			if (mWidthRatio != Float.MAX_VALUE && mHeightRatio != Float.MAX_VALUE)
			{
				// Sizes are truncated to int, e.g. a 1080x1920 frame with ratios 0.9 and 0.5 gives
				// 972x960.
				window.setLayout((int) (displayRectangle.width() * mWidthRatio), (int) (displayRectangle.height() * mHeightRatio));
			}
			else
			{
				// Without a ratio, a numeric "nitroDialogMargins" client setting in dp is taken
				// off each side of the width while the height wraps content. For example, a margin
				// converting to 32 px takes 64 px off the frame width. A non-numeric or absent
				// setting leaves the layout's own size.
				String margins = NitroApplication.getInstance().getSettingsManager().getValueFromClientConfig("nitroDialogMargins");

				if (Utils.isNumeric(margins))
				{
					int margin = Utils.dpToPx(Integer.parseInt(margins));
					window.setLayout(displayRectangle.width() - margin * 2, ViewGroup.LayoutParams.WRAP_CONTENT);
				}
			}
		}

		return nitroDialog;
	}

	/*------------------------------------------------------------
									     *
										 * HELPER METHODS *
									     ------------------------------------------------------------*/

	/**
	 * Embeds a text into the html template set by {@link #setHTMLTemplateName(String)}
	 *
	 * @param htmlContentToEmbed The html code that will replace "%content%"
	 * @return The template with the embedded content
	 */
	private String embedHTML(String htmlContentToEmbed)
	{

		// The template must contain the literal "%content%"; every occurrence is replaced. The
		// template file is read again on each call.
		String formatedText = Utils.formatText(htmlContentToEmbed);
		final String htmlTemplate = (String) Utils.loadAssetOrParse(this.mHtmlTemplateName, false);
		return htmlTemplate.replace("%content%", formatedText);
	}

	/**
	 * Adds the dialog data as custom properties to the template substructure
	 * @param extraData Structure that contains the template substructure
	 */
	private void addExtraData(JsonObject extraData)
	{
		// With no substructure of that name, the structure is rendered unchanged.
		JsonObject dataElement = NitroUtilsKt.findSubstructureByNameSegment(extraData, extraDataTemplateUniqueName);
		if(dataElement == null) return;
		JsonObject dataObject = dataElement.get("data").getAsJsonObject();

		// Without existing customProperties, the whole data map becomes customProperties.
		// Otherwise only keys not already present are added, as strings, so values from the
		// structure win.
		if(dataElement.get("data").getAsJsonObject().get("customProperties") == null)
		{
			dataObject.add("customProperties", Utils.parseJsonObject(Utils.toJsonString(this.mData)));
			return;
		}

		for (Map.Entry<String, Object> entry : this.mData.entrySet())
		{
			JsonObject custPro = dataObject.get("customProperties").getAsJsonObject();
			if(custPro.get(entry.getKey()) == null)
			{
				custPro.addProperty(entry.getKey(), String.valueOf(entry.getValue()));
			}
		}
	}

	/**
	 * Sets up the standard Dialog Template
	 * @param nitroDialog NitroDialog to set up
	 * @param loadingDialog Loading Dialog to stop if something went wrong
	 */
	private void setStandardTemplate(NitroDialog nitroDialog, Dialog loadingDialog)
	{
		nitroDialog.setImageWidth(mImageWidth);
		nitroDialog.setImageHeight(mImageHeight);
		nitroDialog.setShouldChangeImageSizeInUrl(mShouldChangeImageSizeInUrl);
		nitroDialog.setImageScaleType(scaleType);
		nitroDialog.setImageURL(mImageURL);
		nitroDialog.setImageAlias(mImageAlias);
		nitroDialog.setDialogFooter(mDialogFooter);

		// The content type is read here, so the standard type expects setMessage to have been
		// called before show().
		if (mMessageContentType == ContentType.STRUCTURE_HTML_URL)
		{
			// When a structure should be used, call its URL to get right info
			// Show the loading dialog during the API call
			mShouldShowProgressDialog = true;

			// For this content type the message holds a structure id, not text.
			String structureId = mMessage;
			Object data[] = {structureId, Boolean.TRUE, APIManager.getDefaultParamsForService("structure")};
			try
			{
				// The dialog is already built when the response arrives; the callback replaces its
				// message afterwards.
				APIManager.getInstance().performCall("structure", "structure", (apiCall, arrayList, object, errorMsgBody, statusCode) ->
				{
					// Stop showing spinner
					if (loadingDialog != null)
						loadingDialog.dismiss();
					mShouldShowProgressDialog = false;

					// Display the retrieved content, else display an error
					String helpHTMLContent;
					if (object != null)
					{
						// Retrieve specific JSON structure which holds content
						helpHTMLContent = embedHTML(Utils.getJsonElementByPath((JsonObject) object, String.format("%s.%s.content",
								"data",
								"customProperties")).getAsString());
					}
					else
					{
						// The colour is written as six RGB hex digits of the colour int, e.g.
						// 0xFF00FF00 becomes "00FF00".
						helpHTMLContent = "<p style=\"color: #"
								+ String.format("%06X", mContext.getResources().getColor(R.color.nitroDialog_error_message_color) & 0xFFFFFF)
								+ "\">"
								+ LocalizationManager.getInstance().getTranslatedStringById(R.string.networkErrorActivity_message)
								+ "</p>";
					}

					// Set message into the builder to be used when the actual dialog is created
					mMessage = helpHTMLContent;

					// Reset the dialog message to display it
					nitroDialog.setMessage(helpHTMLContent);

				}, data);
			}
			catch (Exception e)
			{
				// A call that throws dismisses the spinner and replaces mMessage with a generic
				// error text.
				NitroLogger.logErrorThrowable(e, "Failed to get structure html for: " + mMessage);

				// If the API call fails, dismiss loading spinner
				if (loadingDialog != null)
					loadingDialog.dismiss();
				mShouldShowProgressDialog = false;

				// Set generic error message
				mMessage = LocalizationManager.getInstance().getTranslatedStringById(
						R.string.generic_error_message);
				nitroDialog.setMessage(mMessage);
			}
		}
		else
		{
			nitroDialog.setMessage(mMessage);
		}
	}

}

/*
 * Collects a phone number and a country prefix, lets the user ask for a text or a call, and after
 * confirmation starts background task objects whose results come back through the handle*Response
 * methods. onCreate resets the stored phone state first. initViews then fills the field from the
 * session or the device, builds two non-cancelable progress dialogs, reads the operator settings
 * into account, and fills the country spinner from the embedded JSON. The contact method is stored
 * in SessionManager before the confirm dialog opens, and showConfirmDialog reads it back to choose
 * its wording. Responses lead to code verification, PIN creation, login or an error dialog, and
 * each navigation finishes this activity.
 */
package com.veldavik.mobile;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.veldavik.mobile.i18n.Strings;
import com.veldavik.mobile.net.ApiClient;
import com.veldavik.mobile.net.ApiResponse;
import com.veldavik.mobile.net.ContactMethod;
import com.veldavik.mobile.util.AppConfig;
import com.veldavik.mobile.util.AppPrefs;
import com.veldavik.mobile.util.ConfirmDialog;
import com.veldavik.mobile.util.Country;
import com.veldavik.mobile.util.DialogUtils;
import com.veldavik.mobile.util.Logger;
import com.veldavik.mobile.util.ParkingDataSync;
import com.veldavik.mobile.util.SessionManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * onNavigateBack, onNavigateNext and clearDialogs override BaseActivity hooks. Every listener and
 * task object built here takes this activity as a constructor argument. The package-private and
 * final methods below can be called by code in the same package.
 */
public class MobileVerificationActivity extends BaseActivity {

	/**
	 * Shown while the send or verify threads run, and closed only through dismissProgress. Because
	 * setCancelable(false) is applied, the user cannot close it with Back. clearDialogs may set it
	 * to null, which is why dismissProgress checks for null.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Shown only while a returning user's account reloads. handleDetailsResponse dismisses it
	 * before reading the response, whatever the result.
	 */
	private ProgressDialog reloadDialog;
	private EditText phoneField;
	private ImageView backImage;
	/**
	 * Operator settings parsed from AppPrefs in initViews. It is null when reading or parsing
	 * failed; in that case the back image stays hidden and handleDetailsResponse falls back to a
	 * default AppConfig.
	 */
	private AppConfig account;
	
	Spinner prefixSpinner;
	/**
	 * Built from countriesJson in setupCountrySpinner. Its countries array keeps the JSON order
	 * and is the list the saved-country lookup scans.
	 */
	CountryAdapter countryAdapter;
	Typeface typeface;
	
	String selectedPhone = "";

	/**
	 * JSON array of objects with iso_code, phoneprefix and name, parsed in order, so this order is
	 * the spinner order. Neither field is a unique key. One iso_code can appear with several
	 * prefixes (DO three times, with +1809, +1829 and +1849), one prefix can serve several codes
	 * (+1 for US and CA), and a few entries carry a bare "+". The text must stay valid JSON,
	 * because a parse error leaves countryAdapter unset.
	 */
	private String countriesJson = "[{\"iso_code\":\"US\",\"phoneprefix\":\"+1\",\"name\":\"United States\"}," +
								   "{\"iso_code\":\"ES\",\"phoneprefix\":\"+34\",\"name\":\"Espa\u00f1a\"}," +
								   "{\"iso_code\":\"CA\",\"phoneprefix\":\"+1\",\"name\":\"Canada\"}," +
								   "{\"iso_code\":\"AU\",\"phoneprefix\":\"+61\",\"name\":\"Australia\"}," +
								   "{\"iso_code\":\"AR\",\"phoneprefix\":\"+54\",\"name\":\"Argentina\"}," +
								   "{\"iso_code\":\"GB\",\"phoneprefix\":\"+44\",\"name\":\"United Kingdom\"}," +
								   "{\"iso_code\":\"IN\",\"phoneprefix\":\"+91\",\"name\":\"\u092d\u093e\u0930\u0924\"}," +
								   "{\"iso_code\":\"AF\",\"phoneprefix\":\"+93\",\"name\":\"\u0627\u0641\u063a\u0627\u0646\u0633\u062a\u0627\u0646\"}," +
								   "{\"iso_code\":\"AX\",\"phoneprefix\":\"+358\",\"name\":\"\u00c5land\"}," +
								   "{\"iso_code\":\"AL\",\"phoneprefix\":\"+355\",\"name\":\"Shqip\u00ebria\"}," +
								   "{\"iso_code\":\"DZ\",\"phoneprefix\":\"+213\",\"name\":\"\u0627\u0644\u062c\u0632\u0627\u0626\u0631\"}," +
								   "{\"iso_code\":\"AS\",\"phoneprefix\":\"+1684\",\"name\":\"American Samoa\"}," +
								   "{\"iso_code\":\"AD\",\"phoneprefix\":\"+376\",\"name\":\"Andorra\"}," +
								   "{\"iso_code\":\"AO\",\"phoneprefix\":\"+244\",\"name\":\"Angola\"}," +
								   "{\"iso_code\":\"AI\",\"phoneprefix\":\"+1264\",\"name\":\"Anguilla\"}," +
								   "{\"iso_code\":\"AQ\",\"phoneprefix\":\"+\",\"name\":\"\"}," +
								   "{\"iso_code\":\"AG\",\"phoneprefix\":\"+1268\",\"name\":\"Antigua and Barbuda\"}," +
								   "{\"iso_code\":\"AM\",\"phoneprefix\":\"+374\",\"name\":\"\u0540\u0561\u0575\u0561\u057d\u057f\u0561\u0576\"}," +
								   "{\"iso_code\":\"AW\",\"phoneprefix\":\"+297\",\"name\":\"Aruba\"}," +
								   "{\"iso_code\":\"SH\",\"phoneprefix\":\"+247\",\"name\":\"Ascension Island\"}," +
								   "{\"iso_code\":\"AT\",\"phoneprefix\":\"+43\",\"name\":\"\u00d6sterreich\"}," +
								   "{\"iso_code\":\"AZ\",\"phoneprefix\":\"+994\",\"name\":\"Az\u0259rbaycan\"}," +
								   "{\"iso_code\":\"BS\",\"phoneprefix\":\"+1242\",\"name\":\"Bahamas\"}," +
								   "{\"iso_code\":\"BH\",\"phoneprefix\":\"+973\",\"name\":\"\u200f\u0627\u0644\u0628\u062d\u0631\u064a\u0646\"}," +
								   "{\"iso_code\":\"BD\",\"phoneprefix\":\"+880\",\"name\":\"Bangladesh\"}," +
								   "{\"iso_code\":\"BB\",\"phoneprefix\":\"+1246\",\"name\":\"Barbados\"}," +
								   "{\"iso_code\":\"BY\",\"phoneprefix\":\"+375\",\"name\":\"\u0411\u0435\u043b\u0430\u0440\u0443\u0301\u0441\u044c\"}," +
								   "{\"iso_code\":\"BE\",\"phoneprefix\":\"+32\",\"name\":\"Belgi\u00eb\"}," +
								   "{\"iso_code\":\"BZ\",\"phoneprefix\":\"+501\",\"name\":\"Belize\"}," +
								   "{\"iso_code\":\"BJ\",\"phoneprefix\":\"+229\",\"name\":\"B\u00e9nin\"}," +
								   "{\"iso_code\":\"BM\",\"phoneprefix\":\"+1441\",\"name\":\"Bermuda\"}," +
								   "{\"iso_code\":\"BT\",\"phoneprefix\":\"+975\",\"name\":\"\u02bcbrug-yul\"}," +
								   "{\"iso_code\":\"BO\",\"phoneprefix\":\"+591\",\"name\":\"Bolivia\"}," +
								   "{\"iso_code\":\"BQ\",\"phoneprefix\":\"+5997\",\"name\":\"Bonaire\"}," +
								   "{\"iso_code\":\"BA\",\"phoneprefix\":\"+387\",\"name\":\"Bosna i Hercegovina\"}," +
								   "{\"iso_code\":\"BW\",\"phoneprefix\":\"+267\",\"name\":\"Botswana\"}," +
								   "{\"iso_code\":\"BV\",\"phoneprefix\":\"+\",\"name\":\"Bouvet\u00f8ya\"}," +
								   "{\"iso_code\":\"BR\",\"phoneprefix\":\"+55\",\"name\":\"Brasil\"}," +
								   "{\"iso_code\":\"IO\",\"phoneprefix\":\"+246\",\"name\":\"British Indian Ocean Territory\"}," +
								   "{\"iso_code\":\"VG\",\"phoneprefix\":\"+1284\",\"name\":\"British Virgin Islands\"}," +
								   "{\"iso_code\":\"BN\",\"phoneprefix\":\"+673\",\"name\":\"Negara Brunei Darussalam\"}," +
								   "{\"iso_code\":\"BG\",\"phoneprefix\":\"+359\",\"name\":\"\u0411\u044a\u043b\u0433\u0430\u0440\u0438\u044f\"}," +
								   "{\"iso_code\":\"BF\",\"phoneprefix\":\"+226\",\"name\":\"Burkina Faso\"}," +
								   "{\"iso_code\":\"BI\",\"phoneprefix\":\"+257\",\"name\":\"Burundi\"}," +
								   "{\"iso_code\":\"KH\",\"phoneprefix\":\"+855\",\"name\":\"K\u00e2mp\u016dch\u00e9a\"}," +
								   "{\"iso_code\":\"CM\",\"phoneprefix\":\"+237\",\"name\":\"Cameroon\"}," +
								   "{\"iso_code\":\"CV\",\"phoneprefix\":\"+238\",\"name\":\"Cabo Verde\"}," +
								   "{\"iso_code\":\"KY\",\"phoneprefix\":\"+1345\",\"name\":\"Cayman Islands\"}," +
								   "{\"iso_code\":\"CF\",\"phoneprefix\":\"+236\",\"name\":\"K\u00f6d\u00f6r\u00f6s\u00ease t\u00ee B\u00eaafr\u00eeka\"}," +
								   "{\"iso_code\":\"TD\",\"phoneprefix\":\"+235\",\"name\":\"Tchad\"}," +
								   "{\"iso_code\":\"CL\",\"phoneprefix\":\"+56\",\"name\":\"Chile\"}," +
								   "{\"iso_code\":\"CN\",\"phoneprefix\":\"+86\",\"name\":\"\u4e2d\u56fd\"}," +
								   "{\"iso_code\":\"CX\",\"phoneprefix\":\"+61\",\"name\":\"Christmas Island\"}," +
								   "{\"iso_code\":\"CC\",\"phoneprefix\":\"+61\",\"name\":\"Cocos (Keeling) Islands\"}," +
								   "{\"iso_code\":\"CO\",\"phoneprefix\":\"+57\",\"name\":\"Colombia\"}," +
								   "{\"iso_code\":\"KM\",\"phoneprefix\":\"+269\",\"name\":\"Komori\"}," +
								   "{\"iso_code\":\"CG\",\"phoneprefix\":\"+242\",\"name\":\"R\u00e9publique du Congo\"}," +
								   "{\"iso_code\":\"CD\",\"phoneprefix\":\"+243\",\"name\":\"R\u00e9publique d\u00e9mocratique du Congo\"}," +
								   "{\"iso_code\":\"CK\",\"phoneprefix\":\"+682\",\"name\":\"Cook Islands\"}," +
								   "{\"iso_code\":\"CR\",\"phoneprefix\":\"+506\",\"name\":\"Costa Rica\"}," +
								   "{\"iso_code\":\"HR\",\"phoneprefix\":\"+385\",\"name\":\"Hrvatska\"}," +
								   "{\"iso_code\":\"CU\",\"phoneprefix\":\"+53\",\"name\":\"Cuba\"}," +
								   "{\"iso_code\":\"CW\",\"phoneprefix\":\"+5999\",\"name\":\"Cura\u00e7ao\"}," +
								   "{\"iso_code\":\"CY\",\"phoneprefix\":\"+357\",\"name\":\"\u039a\u03cd\u03c0\u03c1\u03bf\u03c2\"}," +
								   "{\"iso_code\":\"CZ\",\"phoneprefix\":\"+420\",\"name\":\"\u010cesk\u00e1 republika\"}," +
								   "{\"iso_code\":\"DK\",\"phoneprefix\":\"+45\",\"name\":\"Danmark\"}," +
								   "{\"iso_code\":\"DJ\",\"phoneprefix\":\"+253\",\"name\":\"Djibouti\"}," +
								   "{\"iso_code\":\"DM\",\"phoneprefix\":\"+1767\",\"name\":\"Dominica\"}," +
								   "{\"iso_code\":\"DO\",\"phoneprefix\":\"+1809\",\"name\":\"Rep\u00fablica Dominicana\"}," +
								   "{\"iso_code\":\"DO\",\"phoneprefix\":\"+1829\",\"name\":\"Rep\u00fablica Dominicana\"}," +
								   "{\"iso_code\":\"DO\",\"phoneprefix\":\"+1849\",\"name\":\"Rep\u00fablica Dominicana\"}," +
								   "{\"iso_code\":\"EC\",\"phoneprefix\":\"+593\",\"name\":\"Ecuador\"}," +
								   "{\"iso_code\":\"EG\",\"phoneprefix\":\"+20\",\"name\":\"\u0645\u0635\u0631\u200e\"}," +
								   "{\"iso_code\":\"SV\",\"phoneprefix\":\"+503\",\"name\":\"El Salvador\"}," +
								   "{\"iso_code\":\"GQ\",\"phoneprefix\":\"+240\",\"name\":\"Guinea Ecuatorial\"}," +
								   "{\"iso_code\":\"ER\",\"phoneprefix\":\"+291\",\"name\":\"\u12a4\u122d\u1275\u122b\"}," +
								   "{\"iso_code\":\"EE\",\"phoneprefix\":\"+372\",\"name\":\"Eesti\"}," +
								   "{\"iso_code\":\"ET\",\"phoneprefix\":\"+251\",\"name\":\"\u12a2\u1275\u12ee\u1335\u12eb\"}," +
								   "{\"iso_code\":\"FK\",\"phoneprefix\":\"+500\",\"name\":\"Falkland Islands\"}," +
								   "{\"iso_code\":\"FO\",\"phoneprefix\":\"+298\",\"name\":\"F\u00f8royar\"}," +
								   "{\"iso_code\":\"FJ\",\"phoneprefix\":\"+679\",\"name\":\"Fiji\"}," +
								   "{\"iso_code\":\"FI\",\"phoneprefix\":\"+358\",\"name\":\"Suomi\"}," +
								   "{\"iso_code\":\"FR\",\"phoneprefix\":\"+33\",\"name\":\"France\"}," +
								   "{\"iso_code\":\"GF\",\"phoneprefix\":\"+594\",\"name\":\"Guyane fran\u00e7aise\"}," +
								   "{\"iso_code\":\"PF\",\"phoneprefix\":\"+689\",\"name\":\"Polyn\u00e9sie fran\u00e7aise\"}," +
								   "{\"iso_code\":\"TF\",\"phoneprefix\":\"+\",\"name\":\"Territoire des Terres australes et antarctiques fran\u00e7aises\"}," +
								   "{\"iso_code\":\"GA\",\"phoneprefix\":\"+241\",\"name\":\"Gabon\"}," +
								   "{\"iso_code\":\"GM\",\"phoneprefix\":\"+220\",\"name\":\"Gambia\"}," +
								   "{\"iso_code\":\"GE\",\"phoneprefix\":\"+995\",\"name\":\"\u10e1\u10d0\u10e5\u10d0\u10e0\u10d7\u10d5\u10d4\u10da\u10dd\"}," +
								   "{\"iso_code\":\"DE\",\"phoneprefix\":\"+49\",\"name\":\"Deutschland\"}," +
								   "{\"iso_code\":\"GH\",\"phoneprefix\":\"+233\",\"name\":\"Ghana\"}," +
								   "{\"iso_code\":\"GI\",\"phoneprefix\":\"+350\",\"name\":\"Gibraltar\"}," +
								   "{\"iso_code\":\"GR\",\"phoneprefix\":\"+30\",\"name\":\"\u0395\u03bb\u03bb\u03ac\u03b4\u03b1\"}," +
								   "{\"iso_code\":\"GL\",\"phoneprefix\":\"+299\",\"name\":\"Kalaallit Nunaat\"}," +
								   "{\"iso_code\":\"GD\",\"phoneprefix\":\"+1473\",\"name\":\"Grenada\"}," +
								   "{\"iso_code\":\"GP\",\"phoneprefix\":\"+590\",\"name\":\"Guadeloupe\"}," +
								   "{\"iso_code\":\"GU\",\"phoneprefix\":\"+1671\",\"name\":\"Guam\"}," +
								   "{\"iso_code\":\"GT\",\"phoneprefix\":\"+502\",\"name\":\"Guatemala\"}," +
								   "{\"iso_code\":\"GG\",\"phoneprefix\":\"+44\",\"name\":\"Guernsey\"}," +
								   "{\"iso_code\":\"GN\",\"phoneprefix\":\"+224\",\"name\":\"Guin\u00e9e\"}," +
								   "{\"iso_code\":\"GW\",\"phoneprefix\":\"+245\",\"name\":\"Guin\u00e9-Bissau\"}," +
								   "{\"iso_code\":\"GY\",\"phoneprefix\":\"+592\",\"name\":\"Guyana\"}," +
								   "{\"iso_code\":\"HT\",\"phoneprefix\":\"+509\",\"name\":\"Ha\u00efti\"}," +
								   "{\"iso_code\":\"HM\",\"phoneprefix\":\"+\",\"name\":\"Heard Island and McDonald Islands\"}," +
								   "{\"iso_code\":\"VA\",\"phoneprefix\":\"+39066\",\"name\":\"Vaticano\"}," +
								   "{\"iso_code\":\"VA\",\"phoneprefix\":\"+379\",\"name\":\"Vaticano\"}," +
								   "{\"iso_code\":\"HN\",\"phoneprefix\":\"+504\",\"name\":\"Honduras\"}," +
								   "{\"iso_code\":\"HK\",\"phoneprefix\":\"+852\",\"name\":\"Hong Kong\"}," +
								   "{\"iso_code\":\"HU\",\"phoneprefix\":\"+36\",\"name\":\"Magyarorsz\u00e1g\"}," +
								   "{\"iso_code\":\"IS\",\"phoneprefix\":\"+354\",\"name\":\"\u00cdsland\"}," +
								   "{\"iso_code\":\"ID\",\"phoneprefix\":\"+62\",\"name\":\"Indonesia\"}," +
								   "{\"iso_code\":\"CI\",\"phoneprefix\":\"+225\",\"name\":\"C\u00f4te d'Ivoire\"}," +
								   "{\"iso_code\":\"IR\",\"phoneprefix\":\"+98\",\"name\":\"Ir\u0101n\"}," +
								   "{\"iso_code\":\"IQ\",\"phoneprefix\":\"+964\",\"name\":\"\u0627\u0644\u0639\u0631\u0627\u0642\"}," +
								   "{\"iso_code\":\"IE\",\"phoneprefix\":\"+353\",\"name\":\"\u00c9ire\"}," +
								   "{\"iso_code\":\"IM\",\"phoneprefix\":\"+44\",\"name\":\"Isle of Man\"}," +
								   "{\"iso_code\":\"IL\",\"phoneprefix\":\"+972\",\"name\":\"\u05d9\u05b4\u05e9\u05b0\u05c2\u05e8\u05b8\u05d0\u05b5\u05dc\"}," +
								   "{\"iso_code\":\"IT\",\"phoneprefix\":\"+39\",\"name\":\"Italia\"}," +
								   "{\"iso_code\":\"JM\",\"phoneprefix\":\"+1876\",\"name\":\"Jamaica\"}," +
								   "{\"iso_code\":\"JP\",\"phoneprefix\":\"+81\",\"name\":\"\u65e5\u672c\"}," +
								   "{\"iso_code\":\"JE\",\"phoneprefix\":\"+44\",\"name\":\"Jersey\"}," +
								   "{\"iso_code\":\"JO\",\"phoneprefix\":\"+962\",\"name\":\"\u0627\u0644\u0623\u0631\u062f\u0646\"}," +
								   "{\"iso_code\":\"KZ\",\"phoneprefix\":\"+76\",\"name\":\"\u049a\u0430\u0437\u0430\u049b\u0441\u0442\u0430\u043d\"}," +
								   "{\"iso_code\":\"KZ\",\"phoneprefix\":\"+77\",\"name\":\"\u049a\u0430\u0437\u0430\u049b\u0441\u0442\u0430\u043d\"}," +
								   "{\"iso_code\":\"KE\",\"phoneprefix\":\"+254\",\"name\":\"Kenya\"}," +
								   "{\"iso_code\":\"KI\",\"phoneprefix\":\"+686\",\"name\":\"Kiribati\"}," +
								   "{\"iso_code\":\"KW\",\"phoneprefix\":\"+965\",\"name\":\"\u0627\u0644\u0643\u0648\u064a\u062a\"}," +
								   "{\"iso_code\":\"KG\",\"phoneprefix\":\"+996\",\"name\":\"\u041a\u044b\u0440\u0433\u044b\u0437\u0441\u0442\u0430\u043d\"}," +
								   "{\"iso_code\":\"LA\",\"phoneprefix\":\"+856\",\"name\":\"\u0eaa\u0e9b\u0e9b\u0ea5\u0eb2\u0ea7\"}," +
								   "{\"iso_code\":\"LV\",\"phoneprefix\":\"+371\",\"name\":\"Latvija\"}," +
								   "{\"iso_code\":\"LB\",\"phoneprefix\":\"+961\",\"name\":\"\u0644\u0628\u0646\u0627\u0646\"}," +
								   "{\"iso_code\":\"LS\",\"phoneprefix\":\"+266\",\"name\":\"Lesotho\"}," +
								   "{\"iso_code\":\"LR\",\"phoneprefix\":\"+231\",\"name\":\"Liberia\"}," +
								   "{\"iso_code\":\"LY\",\"phoneprefix\":\"+218\",\"name\":\"\u200f\u0644\u064a\u0628\u064a\u0627\"}," +
								   "{\"iso_code\":\"LI\",\"phoneprefix\":\"+423\",\"name\":\"Liechtenstein\"}," +
								   "{\"iso_code\":\"LT\",\"phoneprefix\":\"+370\",\"name\":\"Lietuva\"}," +
								   "{\"iso_code\":\"LU\",\"phoneprefix\":\"+352\",\"name\":\"Luxembourg\"}," +
								   "{\"iso_code\":\"MO\",\"phoneprefix\":\"+853\",\"name\":\"\u6fb3\u9580\"}," +
								   "{\"iso_code\":\"MK\",\"phoneprefix\":\"+389\",\"name\":\"\u041c\u0430\u043a\u0435\u0434\u043e\u043d\u0438\u0458\u0430\"}," +
								   "{\"iso_code\":\"MG\",\"phoneprefix\":\"+261\",\"name\":\"Madagasikara\"}," +
								   "{\"iso_code\":\"MW\",\"phoneprefix\":\"+265\",\"name\":\"Malawi\"}," +
								   "{\"iso_code\":\"MY\",\"phoneprefix\":\"+60\",\"name\":\"Malaysia\"}," +
								   "{\"iso_code\":\"MV\",\"phoneprefix\":\"+960\",\"name\":\"Maldives\"}," +
								   "{\"iso_code\":\"ML\",\"phoneprefix\":\"+223\",\"name\":\"Mali\"}," +
								   "{\"iso_code\":\"MT\",\"phoneprefix\":\"+356\",\"name\":\"Malta\"}," +
								   "{\"iso_code\":\"MH\",\"phoneprefix\":\"+692\",\"name\":\"M\u0327aje\u013c\"}," +
								   "{\"iso_code\":\"MQ\",\"phoneprefix\":\"+596\",\"name\":\"Martinique\"}," +
								   "{\"iso_code\":\"MR\",\"phoneprefix\":\"+222\",\"name\":\"\u0645\u0648\u0631\u064a\u062a\u0627\u0646\u064a\u0627\"}," +
								   "{\"iso_code\":\"MU\",\"phoneprefix\":\"+230\",\"name\":\"Maurice\"}," +
								   "{\"iso_code\":\"YT\",\"phoneprefix\":\"+262\",\"name\":\"Mayotte\"}," +
								   "{\"iso_code\":\"MX\",\"phoneprefix\":\"+52\",\"name\":\"M\u00e9xico\"}," +
								   "{\"iso_code\":\"FM\",\"phoneprefix\":\"+691\",\"name\":\"Micronesia\"}," +
								   "{\"iso_code\":\"MD\",\"phoneprefix\":\"+373\",\"name\":\"Moldova\"}," +
								   "{\"iso_code\":\"MC\",\"phoneprefix\":\"+377\",\"name\":\"Monaco\"}," +
								   "{\"iso_code\":\"MN\",\"phoneprefix\":\"+976\",\"name\":\"\u041c\u043e\u043d\u0433\u043e\u043b \u0443\u043b\u0441\"}," +
								   "{\"iso_code\":\"ME\",\"phoneprefix\":\"+382\",\"name\":\"\u0426\u0440\u043d\u0430 \u0413\u043e\u0440\u0430\"}," +
								   "{\"iso_code\":\"MS\",\"phoneprefix\":\"+1664\",\"name\":\"Montserrat\"}," +
								   "{\"iso_code\":\"MA\",\"phoneprefix\":\"+212\",\"name\":\"\u0627\u0644\u0645\u063a\u0631\u0628\"}," +
								   "{\"iso_code\":\"MZ\",\"phoneprefix\":\"+258\",\"name\":\"Mo\u00e7ambique\"}," +
								   "{\"iso_code\":\"MM\",\"phoneprefix\":\"+95\",\"name\":\"Myanma\"}," +
								   "{\"iso_code\":\"NA\",\"phoneprefix\":\"+264\",\"name\":\"Namibia\"}," +
								   "{\"iso_code\":\"NR\",\"phoneprefix\":\"+674\",\"name\":\"Nauru\"}," +
								   "{\"iso_code\":\"NP\",\"phoneprefix\":\"+977\",\"name\":\"\u0928\u092a\u0932\"}," +
								   "{\"iso_code\":\"NL\",\"phoneprefix\":\"+31\",\"name\":\"Nederland\"}," +
								   "{\"iso_code\":\"NC\",\"phoneprefix\":\"+687\",\"name\":\"Nouvelle-Cal\u00e9donie\"}," +
								   "{\"iso_code\":\"NZ\",\"phoneprefix\":\"+64\",\"name\":\"New Zealand\"}," +
								   "{\"iso_code\":\"NI\",\"phoneprefix\":\"+505\",\"name\":\"Nicaragua\"}," +
								   "{\"iso_code\":\"NE\",\"phoneprefix\":\"+227\",\"name\":\"Niger\"}," +
								   "{\"iso_code\":\"NG\",\"phoneprefix\":\"+234\",\"name\":\"Nigeria\"}," +
								   "{\"iso_code\":\"NU\",\"phoneprefix\":\"+683\",\"name\":\"Niu\u0113\"}," +
								   "{\"iso_code\":\"NF\",\"phoneprefix\":\"+672\",\"name\":\"Norfolk Island\"}," +
								   "{\"iso_code\":\"KP\",\"phoneprefix\":\"+850\",\"name\":\"\ubd81\ud55c\"}," +
								   "{\"iso_code\":\"MP\",\"phoneprefix\":\"+1670\",\"name\":\"Northern Mariana Islands\"}," +
								   "{\"iso_code\":\"NO\",\"phoneprefix\":\"+47\",\"name\":\"Norge\"}," +
								   "{\"iso_code\":\"OM\",\"phoneprefix\":\"+968\",\"name\":\"\u0639\u0645\u0627\u0646\"}," +
								   "{\"iso_code\":\"PK\",\"phoneprefix\":\"+92\",\"name\":\"Pakistan\"}," +
								   "{\"iso_code\":\"PW\",\"phoneprefix\":\"+680\",\"name\":\"Palau\"}," +
								   "{\"iso_code\":\"PS\",\"phoneprefix\":\"+970\",\"name\":\"\u0641\u0644\u0633\u0637\u064a\u0646\"}," +
								   "{\"iso_code\":\"PA\",\"phoneprefix\":\"+507\",\"name\":\"Panam\u00e1\"}," +
								   "{\"iso_code\":\"PG\",\"phoneprefix\":\"+675\",\"name\":\"Papua Niugini\"}," +
								   "{\"iso_code\":\"PY\",\"phoneprefix\":\"+595\",\"name\":\"Paraguay\"}," +
								   "{\"iso_code\":\"PE\",\"phoneprefix\":\"+51\",\"name\":\"Per\u00fa\"}," +
								   "{\"iso_code\":\"PH\",\"phoneprefix\":\"+63\",\"name\":\"Pilipinas\"}," +
								   "{\"iso_code\":\"PN\",\"phoneprefix\":\"+64\",\"name\":\"Pitcairn Islands\"}," +
								   "{\"iso_code\":\"PL\",\"phoneprefix\":\"+48\",\"name\":\"Polska\"}," +
								   "{\"iso_code\":\"PT\",\"phoneprefix\":\"+351\",\"name\":\"Portugal\"}," +
								   "{\"iso_code\":\"PR\",\"phoneprefix\":\"+1787\",\"name\":\"Puerto Rico\"}," +
								   "{\"iso_code\":\"PR\",\"phoneprefix\":\"+1939\",\"name\":\"Puerto Rico\"}," +
								   "{\"iso_code\":\"QA\",\"phoneprefix\":\"+974\",\"name\":\"\u0642\u0637\u0631\"}," +
								   "{\"iso_code\":\"XK\",\"phoneprefix\":\"+377\",\"name\":\"Republika e Kosov\u00ebs\"}," +
								   "{\"iso_code\":\"XK\",\"phoneprefix\":\"+381\",\"name\":\"Republika e Kosov\u00ebs\"}," +
								   "{\"iso_code\":\"XK\",\"phoneprefix\":\"+386\",\"name\":\"Republika e Kosov\u00ebs\"}," +
								   "{\"iso_code\":\"RE\",\"phoneprefix\":\"+262\",\"name\":\"La R\u00e9union\"}," +
								   "{\"iso_code\":\"RO\",\"phoneprefix\":\"+40\",\"name\":\"Rom\u00e2nia\"}," +
								   "{\"iso_code\":\"RU\",\"phoneprefix\":\"+7\",\"name\":\"\u0420\u043e\u0441\u0441\u0438\u044f\"}," +
								   "{\"iso_code\":\"RW\",\"phoneprefix\":\"+250\",\"name\":\"Rwanda\"}," +
								   "{\"iso_code\":\"BL\",\"phoneprefix\":\"+590\",\"name\":\"Saint-Barth\u00e9lemy\"}," +
								   "{\"iso_code\":\"SH\",\"phoneprefix\":\"+290\",\"name\":\"Saint Helena\"}," +
								   "{\"iso_code\":\"KN\",\"phoneprefix\":\"+1869\",\"name\":\"Saint Kitts and Nevis\"}," +
								   "{\"iso_code\":\"LC\",\"phoneprefix\":\"+1758\",\"name\":\"Saint Lucia\"}," +
								   "{\"iso_code\":\"MF\",\"phoneprefix\":\"+590\",\"name\":\"Saint-Martin\"}," +
								   "{\"iso_code\":\"PM\",\"phoneprefix\":\"+508\",\"name\":\"Saint-Pierre-et-Miquelon\"}," +
								   "{\"iso_code\":\"VC\",\"phoneprefix\":\"+1784\",\"name\":\"Saint Vincent and the Grenadines\"}," +
								   "{\"iso_code\":\"WS\",\"phoneprefix\":\"+685\",\"name\":\"Samoa\"}," +
								   "{\"iso_code\":\"SM\",\"phoneprefix\":\"+378\",\"name\":\"San Marino\"}," +
								   "{\"iso_code\":\"ST\",\"phoneprefix\":\"+239\",\"name\":\"S\u00e3o Tom\u00e9 e Pr\u00edncipe\"}," +
								   "{\"iso_code\":\"SA\",\"phoneprefix\":\"+966\",\"name\":\"\u0627\u0644\u0639\u0631\u0628\u064a\u0629 \u0627\u0644\u0633\u0639\u0648\u062f\u064a\u0629\"}," +
								   "{\"iso_code\":\"SN\",\"phoneprefix\":\"+221\",\"name\":\"S\u00e9n\u00e9gal\"}," +
								   "{\"iso_code\":\"RS\",\"phoneprefix\":\"+381\",\"name\":\"\u0421\u0440\u0431\u0438\u0458\u0430\"}," +
								   "{\"iso_code\":\"SC\",\"phoneprefix\":\"+248\",\"name\":\"Seychelles\"}," +
								   "{\"iso_code\":\"SL\",\"phoneprefix\":\"+232\",\"name\":\"Sierra Leone\"}," +
								   "{\"iso_code\":\"SG\",\"phoneprefix\":\"+65\",\"name\":\"Singapore\"}," +
								   "{\"iso_code\":\"SX\",\"phoneprefix\":\"+1721\",\"name\":\"Sint Maarten\"}," +
								   "{\"iso_code\":\"SK\",\"phoneprefix\":\"+421\",\"name\":\"Slovensko\"}," +
								   "{\"iso_code\":\"SI\",\"phoneprefix\":\"+386\",\"name\":\"Slovenija\"}," +
								   "{\"iso_code\":\"SB\",\"phoneprefix\":\"+677\",\"name\":\"Solomon Islands\"}," +
								   "{\"iso_code\":\"SO\",\"phoneprefix\":\"+252\",\"name\":\"Soomaaliya\"}," +
								   "{\"iso_code\":\"ZA\",\"phoneprefix\":\"+27\",\"name\":\"South Africa\"}," +
								   "{\"iso_code\":\"GS\",\"phoneprefix\":\"+500\",\"name\":\"South Georgia\"}," +
								   "{\"iso_code\":\"KR\",\"phoneprefix\":\"+82\",\"name\":\"\ub300\ud55c\ubbfc\uad6d\"}," +
								   "{\"iso_code\":\"SS\",\"phoneprefix\":\"+211\",\"name\":\"South Sudan\"}," +
								   "{\"iso_code\":\"LK\",\"phoneprefix\":\"+94\",\"name\":\"\u015br\u012b la\u1e43k\u0101va\"}," +
								   "{\"iso_code\":\"SD\",\"phoneprefix\":\"+249\",\"name\":\"\u0627\u0644\u0633\u0648\u062f\u0627\u0646\"}," +
								   "{\"iso_code\":\"SR\",\"phoneprefix\":\"+597\",\"name\":\"Suriname\"}," +
								   "{\"iso_code\":\"SJ\",\"phoneprefix\":\"+4779\",\"name\":\"Svalbard og Jan Mayen\"}," +
								   "{\"iso_code\":\"SZ\",\"phoneprefix\":\"+268\",\"name\":\"Swaziland\"}," +
								   "{\"iso_code\":\"SE\",\"phoneprefix\":\"+46\",\"name\":\"Sverige\"}," +
								   "{\"iso_code\":\"CH\",\"phoneprefix\":\"+41\",\"name\":\"Schweiz\"}," +
								   "{\"iso_code\":\"SY\",\"phoneprefix\":\"+963\",\"name\":\"\u0633\u0648\u0631\u064a\u0627\"}," +
								   "{\"iso_code\":\"TW\",\"phoneprefix\":\"+886\",\"name\":\"\u81fa\u7063\"}," +
								   "{\"iso_code\":\"TJ\",\"phoneprefix\":\"+992\",\"name\":\"\u0422\u043e\u04b7\u0438\u043a\u0438\u0441\u0442\u043e\u043d\"}," +
								   "{\"iso_code\":\"TZ\",\"phoneprefix\":\"+255\",\"name\":\"Tanzania\"}," +
								   "{\"iso_code\":\"TH\",\"phoneprefix\":\"+66\",\"name\":\"\u0e1b\u0e23\u0e30\u0e40\u0e17\u0e28\u0e44\u0e17\u0e22\"}," +
								   "{\"iso_code\":\"TL\",\"phoneprefix\":\"+670\",\"name\":\"Timor-Leste\"}," +
								   "{\"iso_code\":\"TG\",\"phoneprefix\":\"+228\",\"name\":\"Togo\"}," +
								   "{\"iso_code\":\"TK\",\"phoneprefix\":\"+690\",\"name\":\"Tokelau\"}," +
								   "{\"iso_code\":\"TO\",\"phoneprefix\":\"+676\",\"name\":\"Tonga\"}," +
								   "{\"iso_code\":\"TT\",\"phoneprefix\":\"+1868\",\"name\":\"Trinidad and Tobago\"}," +
								   "{\"iso_code\":\"TN\",\"phoneprefix\":\"+216\",\"name\":\"\u062a\u0648\u0646\u0633\"}," +
								   "{\"iso_code\":\"TR\",\"phoneprefix\":\"+90\",\"name\":\"T\u00fcrkiye\"}," +
								   "{\"iso_code\":\"TM\",\"phoneprefix\":\"+993\",\"name\":\"T\u00fcrkmenistan\"}," +
								   "{\"iso_code\":\"TC\",\"phoneprefix\":\"+1649\",\"name\":\"Turks and Caicos Islands\"}," +
								   "{\"iso_code\":\"TV\",\"phoneprefix\":\"+688\",\"name\":\"Tuvalu\"}," +
								   "{\"iso_code\":\"UG\",\"phoneprefix\":\"+256\",\"name\":\"Uganda\"}," +
								   "{\"iso_code\":\"UA\",\"phoneprefix\":\"+380\",\"name\":\"\u0423\u043a\u0440\u0430\u0457\u043d\u0430\"}," +
								   "{\"iso_code\":\"AE\",\"phoneprefix\":\"+971\",\"name\":\"\u062f\u0648\u0644\u0629 \u0627\u0644\u0625\u0645\u0627\u0631\u0627\u062a \u0627\u0644\u0639\u0631\u0628\u064a\u0629 \u0627\u0644\u0645\u062a\u062d\u062f\u0629\"}," +
								   "{\"iso_code\":\"UM\",\"phoneprefix\":\"+\",\"name\":\"United States Minor Outlying Islands\"}," +
								   "{\"iso_code\":\"VI\",\"phoneprefix\":\"+1340\",\"name\":\"United States Virgin Islands\"}," +
								   "{\"iso_code\":\"UY\",\"phoneprefix\":\"+598\",\"name\":\"Uruguay\"}," +
								   "{\"iso_code\":\"UZ\",\"phoneprefix\":\"+998\",\"name\":\"O\u2018zbekiston\"}," +
								   "{\"iso_code\":\"VU\",\"phoneprefix\":\"+678\",\"name\":\"Vanuatu\"}," +
								   "{\"iso_code\":\"VE\",\"phoneprefix\":\"+58\",\"name\":\"Venezuela\"}," +
								   "{\"iso_code\":\"VN\",\"phoneprefix\":\"+84\",\"name\":\"Vi\u1ec7t Nam\"}," +
								   "{\"iso_code\":\"WF\",\"phoneprefix\":\"+681\",\"name\":\"Wallis et Futuna\"}," +
								   "{\"iso_code\":\"EH\",\"phoneprefix\":\"+212\",\"name\":\"\u0627\u0644\u0635\u062d\u0631\u0627\u0621 \u0627\u0644\u063a\u0631\u0628\u064a\u0629\"}," +
								   "{\"iso_code\":\"YE\",\"phoneprefix\":\"+967\",\"name\":\"\u0627\u0644\u064a\u064e\u0645\u064e\u0646\"}," +
								   "{\"iso_code\":\"ZM\",\"phoneprefix\":\"+260\",\"name\":\"Zambia\"}," +
								   "{\"iso_code\":\"ZW\",\"phoneprefix\":\"+263\",\"name\":\"Zimbabwe\"}]";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before setupUI and initViews, because both look up views by id in
		// it.
		setContentView(R.layout.activity_mobile_verification);
		
		// Runs before initViews, so AppPrefs.resetPhoneState is applied before the field is
		// refilled from SessionManager or the device.
		this.logBeforeLoad();
		setupUI(findViewById(R.id.parent));
		initViews();
	}

	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onNavigateBack() {
		// Returns to LoginMethodActivity with isBack set to true in the extras. finish() removes
		// this screen from the back stack.
		Intent i = new Intent(this, LoginMethodActivity.class);
		Bundle bundle = new Bundle();
		bundle.putBoolean("isBack", true);
		i.putExtras(bundle);
		startActivity(i);
		finish();
	}

	@Override
	public void onNavigateNext() {
		// Opens CodeVerificationActivity with isEmail set to false in the extras, then finishes
		// this screen so Back does not return to phone entry.
		Intent i = new Intent(this, CodeVerificationActivity.class);
		Bundle bundle = new Bundle();
		bundle.putBoolean("isEmail", false);
		i.putExtras(bundle);
		startActivity(i);
		finish();
	}

	/** Invoked from the "text me" button; validate phone number */
	public void onTextMeButtonClick(View v) {
		// Five or more digits count as complete. The contact method is stored first because
		// showConfirmDialog reads it back to choose its message. One to four digits show the
		// format error, and a field with no digits does nothing. For example, "(55) 512" holds
		// five digits and proceeds, while "+1 55" holds three and shows the error.
		if (isPhoneNumberComplete()) {
			SessionManager.setContactMethod(ContactMethod.SMS);
			showConfirmDialog();
		} else if (getPhoneDigits().toString().length() > 0) {
			showInvalidFormatError();
		}
	}
	
	public void onCallMeButtonClick(View v) {
		// Same digit checks as onTextMeButtonClick, but it stores CALL, so the confirm dialog uses
		// the call wording.
		if (isPhoneNumberComplete()) {
			SessionManager.setContactMethod(ContactMethod.CALL);
			showConfirmDialog();
		} else if (getPhoneDigits().toString().length() > 0) {
			showInvalidFormatError();
		}
	}
	
	/**
	 * Runs once from onCreate after the layout is set. prefixSpinner is assigned at the end, just
	 * before setupCountrySpinner, which needs it.
	 */
	private void initViews() {
		phoneField = (EditText) findViewById(R.id.phoneTextBox);
		backImage = (ImageView) findViewById(R.id.backImageView);
		// Hidden by default. Only a parsed account whose isBackEnabled() returns true reveals it
		// below.
		backImage.setVisibility(View.GONE);
		// A number already held by SessionManager wins over the device number. When there is no
		// device number, readDevicePhoneNumber returns an empty string, so the field is never set
		// to null.
		if (SessionManager.getPhoneNumber() != null)
			phoneField.setText(SessionManager.getPhoneNumber());
		else
			phoneField.setText(readDevicePhoneNumber());
		
		// The company name is formatted into the localized progress message. Trailing whitespace
		// is then stripped so the appended "..." sits right after the last word: a message ending
		// in "word  " ends up as "word...".
		String pm = String.format(Strings.get(R.string.mvw_progress_message), Strings.get(R.string.company_name));
		pm = pm.replaceAll("\\s+$", "");
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(pm + "...");
		// Not cancelable, so the dialog stays until code dismisses it. reloadDialog below is set
		// up the same way.
		progressDialog.setCancelable(false);
		
		reloadDialog = new ProgressDialog(this);
		reloadDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		reloadDialog.setMessage(Strings.get(R.string.cvw_reload) + "...");
		reloadDialog.setCancelable(false);
		
		// Any exception while reading or parsing the stored settings leaves account null instead
		// of stopping the screen from loading.
		try {
			String json = AppPrefs.getOperatorSettingsJson(this);
			JSONObject obj = new JSONObject(json);
			account = new AppConfig(obj);
		} catch (Exception ex) {
			account = null;
		}
		// The null check comes first, so a missing or broken config keeps the back image hidden.
		if (account!=null && account.isBackEnabled()) {
			backImage.setVisibility(View.VISIBLE);
		}
		Button textButton = (Button)findViewById(R.id.textMeButton);
		// Button titles and the field hint come from Strings.get and replace whatever the layout
		// set.
		textButton.setText(Strings.get(R.string.mvw_text_button_title));
		Button callButton = (Button)findViewById(R.id.callMeButton);
		callButton.setText(Strings.get(R.string.mvw_call_button_title));
		// Same view as phoneField, looked up again by the same id; here it is used only to set the
		// hint.
		EditText editText = (EditText)findViewById(R.id.phoneTextBox);
		editText.setHint(Strings.get(R.string.mvw_phone_number_title));
		
		// Must be assigned before setupCountrySpinner, which registers the selection listener on
		// it.
		prefixSpinner = (Spinner)findViewById(R.id.prefixSpinner);
		setupCountrySpinner();
	}
	
	/**
	 * Tries to read the device phone number
	 */
	private String readDevicePhoneNumber() {
		// Reads the line number through TelephonyManager. The platform can return null or an empty
		// string when the number is unknown.
		TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String phone = tManager.getLine1Number();
		// strip a leading "1" or "+1" country code
		if (phone != null && !TextUtils.isEmpty(phone)) {
			// Only two exact shapes are trimmed: 11 characters starting with "1" ("15551234567"
			// becomes "5551234567") and 12 starting with "+1" ("+15551234567" becomes the same).
			// After the first trim the length is 10, so the second check cannot also fire. Any
			// other length is returned unchanged.
			if (phone.length() == 11 && phone.substring(0, 1).equals("1")) {
				phone = phone.substring(1);
			}
			if (phone.length() == 12 && phone.substring(0, 2).equals("+1")) {
				phone = phone.substring(2);
			}
		}
		Logger.log("phone = " + phone);
		// Null becomes an empty string, so callers can pass the result straight to setText.
		return phone == null ? "" : phone;
	}
	
	/** Shows a dialog asking to confirm the phone number */
	private void showConfirmDialog() {
		// The dialog shows only the digits, formatted for display, so the user confirms exactly
		// what the length check counted.
		String phone = getPhoneDigits().toString();
		// Cleared before asking, so a verified flag from an earlier number does not carry into
		// this attempt. resetPhoneInput clears it as well.
		AppPrefs.setVerified(this, false);
		// CALL selects the call wording. Any other value, including SMS, selects the text wording.
		String message = SessionManager.getContactMethod() == ContactMethod.CALL
				? Strings.get(R.string.mvw_call_confirm, new Object[] { DialogUtils.formatDisplayText(phone) })
				: Strings.get(R.string.mvw_text_confirm, new Object[] { DialogUtils.formatDisplayText(phone) });
		// Yes goes to ConfirmClickListener and No goes to CancelClickListener; both are built with
		// this activity.
		ConfirmDialog dialog = new ConfirmDialog(this, 0,
				Strings.get(R.string.mvw_please_confirm), message,
				new ConfirmClickListener(this),
				new CancelClickListener(this));
		dialog.setPositiveText(Strings.get(R.string.yes));
		dialog.setNegativeText(Strings.get(R.string.no));
		dialog.show();
	}
	
	/** Remove all input from the phone number field */
	final void resetPhoneInput() {
		// Clears the verified flag, then the field. requestFocus comes before showSoftInput
		// because the soft keyboard is only shown for a view that has focus.
		AppPrefs.setVerified(this, false);
		phoneField.requestFocus();
		phoneField.setText("");
		// Position 0 is the only valid cursor position once the text is empty.
		phoneField.setSelection(0);
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(phoneField, InputMethodManager.SHOW_IMPLICIT);
	}
	
	/** Determines whether the phone number, as displayed, is complete */
	private boolean isPhoneNumberComplete() {
		// at least 5 digits
		return getPhoneDigits().toString().length() >= 5;
	}
	
	/** Obtains all phone number digits, removing everything else */
	final CharSequence getPhoneDigits() {
		// Removes every non-digit, including a leading "+": "+1 (555) 010-0" becomes "15550100".
		// The result can be empty, and callers compare its length against 5.
		return phoneField.getText().toString().replaceAll("[^0-9]", "");
	}
	
	private void showInvalidFormatError() {
		// Shows the title and the invalid-format message, with InvalidFormatListener built with
		// this activity as the dialog's listener.
		DialogUtils.showActionDialog(this,
				Strings.get(R.string.mvw_phonenumber_error_title),
				Strings.get(R.string.mvw_invalid_format), false,
				new InvalidFormatListener(this));
	}
	
	final void sendVerificationCode() {
		// The task runs on a new thread so it does not block the caller. show() stays on the
		// calling thread, which for a dialog must be the UI thread.
		new Thread(new SendCodeTask(this)).start();
		progressDialog.show();
	}

	/** Shows the next step or an error */
	void handleVerifyResponse(ApiResponse response) 
	{
		
		JSONObject json = response.json;
		
		// A null json, a missing or non-integer status, and any status other than 200 all end in
		// the same generic error dialog.
		if (json == null) {
			DialogUtils.showErrorDialog(this);
		} else {
			try {
				int status = json.getInt("status");
				// Only status 200 calls onNavigateNext, which opens code entry and finishes this
				// activity.
				if (status == 200) {
					onNavigateNext();
				} else {
					DialogUtils.showErrorDialog(this);
				}
			} catch (JSONException ex) {
				DialogUtils.showErrorDialog(this);
			}
		}
	}
	
	/**
	 * Called from onCreate before setupUI and initViews. Its last step resets the stored phone
	 * state in AppPrefs.
	 */
	private void logBeforeLoad() {
		Logger.log("on beforeLoad called");
		readDevicePhoneNumber();
		Logger.log("no phone number, prompting for manual verification");
		AppPrefs.resetPhoneState(this);
	}

	/** Attempt to lookup phone ID */
	private void requestVerification(String phone) {
		(new Thread(new RequestVerificationTask(this, phone))).start();
		// Same pattern as sendVerificationCode: the lookup task gets the phone string and runs on
		// a new thread, while the progress dialog is shown from the calling thread.
		progressDialog.show();
	}
	
	/** Stops the progress dialog, if it's shown */
	final void dismissProgress() {
		// The null check covers clearDialogs having run. Any exception from isShowing or dismiss
		// is swallowed, so a second or late call simply returns.
		try {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		} catch (Exception ex) {
			// nothing to do
		}
	}
	
	/**
	 * Status 200 marks the phone verified and queues the PIN prompt. Other statuses branch on
	 * errorcode. A JSON error shows the generic error dialog, and a null json returns without any
	 * dialog or navigation.
	 */
	protected void handleLookupResponse(ApiResponse response) {

		JSONObject jObject = response.json;
		
		if (jObject != null) {
			try {
				int status = jObject.getInt("status");
				if (status == 200) {
					// opt returns null when there is no data member. haspin is required inside it;
					// a missing or non-boolean value throws JSONException, which is caught below.
					JSONObject dataObj = (JSONObject) jObject.opt("data");

					// Set before haspin is read, so the flag stays true even if a later member is
					// missing and the catch shows an error.
					AppPrefs.setVerified(this, true);
					
					// Account details are saved only when haspin is true. Either way, the PIN
					// prompt is queued afterwards.
					if (dataObj.getBoolean("haspin")) {
						// All three strings are read before anything is stored, so a missing
						// member throws before phone id, parker id or the PIN flag is saved.
						String phoneid = dataObj.getString("phoneid");
						String parkerid = dataObj.getString("parkerid");
						String email = dataObj.getString("emailaddress");
						
						AppPrefs.setPhoneId(this, phoneid);
						AppPrefs.setParkerId(this, parkerid);
						AppPrefs.setPinCreated(this, true);
						// An empty email leaves the email-confirmed flag and the stored address
						// unchanged instead of clearing them.
						if (email.length() > 0) {
							AppPrefs.setEmailConfirmed(this, true);
							AppPrefs.setEmailAddress(this, email);
						}
					}
					// runOnUiThread lets this method be reached from a background thread while the
					// prompt still runs on the UI thread.
					runOnUiThread(new ShowPinPromptTask(this));
				} else {
					// The progress dialog is dismissed here only for non-200 statuses, before
					// branching on errorcode.
					dismissProgress();
					
					// errorcode is read with get() and toString(), so both 200 and "200" give 200.
					// A missing errorcode throws JSONException and lands in the catch below.
					switch (Integer.parseInt(jObject.get("errorcode").toString())) {

						case 200: // continue with PIN creation
							goToCreatePin();
							break;
							
						default: // Other error
							// Any other numeric errorcode, such as 401, posts ShowErrorTask to the
							// UI thread.
							runOnUiThread(new ShowErrorTask(this));
							break;
					}
				}
			} catch (JSONException ex) {
				// This catch covers a missing status, missing data members and a missing errorcode
				// alike.
				Logger.log("mobile number check failed, prompting for manual verification");
				ex.printStackTrace();
				DialogUtils.showErrorDialog(this);
			}
		}
	}

	/** Proceed to pin creation screen */
	private void goToCreatePin() {
		// finish() after startActivity drops this screen, so Back from PIN creation does not
		// return to phone entry.
		Intent pinIntent = new Intent(this, CreatePinActivity.class);
		startActivity(pinIntent);
		finish();
	}

	/** Proceed to login screen */
	private void goToLogin() {
		// Same as goToCreatePin but for LoginActivity. handleDetailsResponse reaches it after any
		// response that parses.
		Intent pinIntent = new Intent(this, LoginActivity.class);
		startActivity(pinIntent);
		finish();
	}
	
	public void onBackButtonClick(View view) {
		// Delegates to onNavigateBack, so the back image and the navigation hook share one path to
		// LoginMethodActivity.
		onNavigateBack();
	}
	
	/** Start account load */
	final void loadAccountDetails() {
		// The API token is set from the stored session token before any reload thread starts. The
		// app version and the reload flag are updated for every caller.
		ApiClient.setToken(AppPrefs.getSessionToken(this));
		SessionManager.setAppVersion(getString(R.string.app_version));
		SessionManager.setReloadRequired(false);
		// Only returning users reload. For anyone else this method just updates the session values
		// and shows nothing.
		if (AppPrefs.isReturningUser(this)) {			
			(new Thread(new LoadAccountTask(this))).start();
			// Shown right after the thread starts; handleDetailsResponse closes it.
			reloadDialog.show();
		}
	}
	
	/** Complete account load */
	final void handleDetailsResponse(ApiResponse response) {
		// The reload dialog is dismissed before anything else, so it closes on every outcome,
		// including errors. Exceptions from dismissing it are ignored.
		try {
			if (reloadDialog != null && reloadDialog.isShowing()) {
				reloadDialog.dismiss();
			}
		} catch (Exception ex) {
			// ignore
		}
		
		JSONObject jObject = response.json;
		if (jObject == null) {
			// A null json offers a retry through RetryLoadListener, while a JSON error below uses
			// DetailsErrorListener.
			DialogUtils.showErrorDialog(this, new RetryLoadListener(this));
		} else {
			try {
				// A missing or non-integer status throws JSONException, which is caught below. Any
				// other status, such as 500, skips the sync but still reads data and goes to
				// login.
				int status = jObject.getInt("status");
				if (status == 200) {
					// Sync runs only on status 200 and reads the parking and transit flags from
					// account, or AppConfig's defaults when the stored config did not parse in
					// initViews.
					AppConfig settings = account != null ? account : new AppConfig();
					ParkingDataSync.sync(jObject, settings.isParkingEnabled(), settings.isTransitEnabled());
				}
				// data must be a JSON object, or getJSONObject throws. isNull is true for both a
				// missing member and a JSON null. For example,
				// {"status":200,"data":{"paymentcard":null}} records no payment card and stores an
				// empty help number.
				if (jObject.has("data")){
				
					// record whether a payment card is set
					if(!jObject.getJSONObject("data").isNull("paymentcard"))
						SessionManager.setHasPaymentCard(true);
					else
						SessionManager.setHasPaymentCard(false);
					
					if(!jObject.getJSONObject("data").isNull("paymentcard"))
						SessionManager.setHasPaymentCard(true);
					else
						SessionManager.setHasPaymentCard(false);
					
					// A present help number is stored as a string. A missing or null one stores an
					// empty string, overwriting any earlier value.
					if (!jObject.getJSONObject("data").isNull("helpnumber")){
						AppPrefs.setHelpNumber(this,jObject.getJSONObject("data").getString("helpnumber"));
					}
					else {
						AppPrefs.setHelpNumber(this,"");
					}
				}
				// Reached for every parsed response whatever its status, after the data members
				// have been stored.
				goToLogin();
			} catch (JSONException e) {
				DialogUtils.showErrorDialog(this, new DetailsErrorListener(this));
			}
		}
	}
	
	private void setupCountrySpinner() {
		try {
			// Parsed from the string field each time the screen is created. A JSONException is
			// printed and leaves countryAdapter unset.
			JSONArray array = new JSONArray(this.countriesJson);
			Country[] countries = new Country[array.length()];
			
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = (JSONObject)array.get(i);
				// Each Country is built straight from its JSON object, keeping the array's order
				// and its repeated codes.
				countries[i] = new Country(o);
			}
			
			// The activity is passed twice, once for each constructor parameter that takes it.
			countryAdapter = new CountryAdapter(this, this, R.layout.spinner_row, R.id.spinnerRow, countries);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		// Called on the UI thread from onCreate, so runOnUiThread runs the task at once. Spinner
		// setup therefore finishes before the listener is attached and before any preselection
		// task.
		runOnUiThread(new SpinnerSetupTask(this));
		// Registered after the adapter task and before any preselection task is posted.
		prefixSpinner.setOnItemSelectedListener(new SpinnerSelectionListener(this));
		// The saved code is matched case-insensitively against each Country's getCode(). The loop
		// stops at the first match, so when several entries share a code only the earliest in
		// countriesJson is preselected. A null saved code skips the search.
		String previousCode = AppPrefs.getSavedCountryCode(this);
		if (previousCode != null) {
			for (Country c : countryAdapter.countries) {
				if (previousCode.equalsIgnoreCase(c.getCode())) {
					runOnUiThread(new PreselectCountryTask(this, c));
					break;
				}
			}
		}
	}

	@Override
	public void clearDialogs() 
	{
		// Drops both dialog references without dismissing them. dismissProgress and
		// handleDetailsResponse check for null, so after this they leave the dialogs alone.
		progressDialog = null;
		reloadDialog = null;
	}

}

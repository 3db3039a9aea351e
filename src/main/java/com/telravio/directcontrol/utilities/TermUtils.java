package com.telravio.directcontrol.utilities;

import android.content.Context;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.ReleaseManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Chooses the terms-of-use URL shown to the user.
 */
public final class TermUtils {

    private static final String TAG = "TermUtils";
    /**
     * Also present in LANG_LIST, so the fallback always yields a suffix that appears in that list.
     */
    private static final String DEFAULTLANGUAGE = "en_US";
    /**
     * The locale tag is appended directly with no separator, so "fr_FR" gives TERMSURL + "fr_FR".
     */
    public static final String TERMSURL = "https://eula.secb2b.com/EULA/EMM/TNC/EMM_TNC_";

    private TermUtils() {

    }

    /**
     * Rebranded releases get TERMSURL plus the device locale, with en_US used when that locale is
     * not listed. Other releases use the string resource and ignore the locale.
     */
    public static String getTermsUrl(final Context context) {
        String language = DEFAULTLANGUAGE;
        String url;
        if (ReleaseManager.isSamsungRebrandedRelease()) {
            Locale locale = Locale.getDefault();
            url = TERMSURL;            
            if ( null != locale ) {
                // Locale.toString gives "language_COUNTRY", such as "de_AT". A language-only
                // locale gives just "de", and one with a script or variant gets an extra suffix,
                // such as "zh_CN_#Hans". Neither form matches the list, so both fall back to
                // en_US.
                language = locale.toString();
            } 
            LogUtil.debug(TAG, "language is " + language);
            // Exact, case-sensitive match, checked by a linear scan over about two hundred
            // entries.
            boolean isExist = LANG_LIST.contains(language);
            if (!isExist) {
                language = DEFAULTLANGUAGE;
            } 
            url += language;
        } else {
            // This branch ignores the locale; any localisation comes from the resource system.
            url = context.getString(R.string.setting_terms_of_use_url);
        }
        return url;
    }

    /**
     * Declared below getTermsUrl, but the static block fills it during class initialisation,
     * before any call can reach it. Each entry is appended verbatim to TERMSURL, so adding,
     * removing or retyping an entry changes the URL for that locale. A duplicate entry would not
     * change the result of contains.
     */
    private static final List<String> LANG_LIST = new ArrayList<String>();
    static {
        LANG_LIST.add("el_GR");
        LANG_LIST.add("nl_NL");
        LANG_LIST.add("fr_BE");//Belgium French,('nl','be') is Belgium Dutch
        LANG_LIST.add("nl_BE");
        LANG_LIST.add("fr_FR");//French
        LANG_LIST.add("en_MC");//Monaco
        LANG_LIST.add("en_AD");//Andorra
        LANG_LIST.add("es_ES");//Spanish
        LANG_LIST.add("hu_HU");//Hungarian
        LANG_LIST.add("sr_BA");//Bosnian
        LANG_LIST.add("hr_HR");//Croatian
        LANG_LIST.add("sr_RS");//Serbian
        LANG_LIST.add("it_IT");//Italian  
        LANG_LIST.add("en_VA");//Vatican
        LANG_LIST.add("ro_RO");//Romanian
        LANG_LIST.add("de_CH");//German and French Switzerland
        LANG_LIST.add("fr_CH");
        LANG_LIST.add("cs_CZ");//Czech Republic
        LANG_LIST.add("sk_SK");//Slovakia
        LANG_LIST.add("de_AT");//Austria
        LANG_LIST.add("en_UK");//United Kingdom
        LANG_LIST.add("da_DK");//Denmark
        LANG_LIST.add("sv_SE");//Sweden
        LANG_LIST.add("no_NO");//Norway
        LANG_LIST.add("fi_FI");//Finland
        LANG_LIST.add("lt_LT");//Lithuania
        LANG_LIST.add("lv_LV");//Latvia
        LANG_LIST.add("et_EE");//Estonia
        LANG_LIST.add("ru_RU");//Russian
        LANG_LIST.add("uk_UA");//Ukrainian 
        LANG_LIST.add("ru_BY");//Belarusian
        LANG_LIST.add("ro_MD");//Moldova
        LANG_LIST.add("pl_PL");//Poland
        LANG_LIST.add("de_DE");//Germany
        LANG_LIST.add("en_GI");//Gibraltar
        LANG_LIST.add("pt_PT");//Portuguese
        LANG_LIST.add("fr_LU");//Luxembourg
        LANG_LIST.add("en_IE");//Ireland
        LANG_LIST.add("gd_IE");//Irish
        LANG_LIST.add("is_IS");//Iceland
        LANG_LIST.add("en_AL");//Albania
        LANG_LIST.add("en_MT");//Malta
        LANG_LIST.add("el_CY");//Cyprus
        LANG_LIST.add("ka_GE");//Georgia
        LANG_LIST.add("hy_AM");//Armenia
        LANG_LIST.add("bg_BG");//Bulgaria
        LANG_LIST.add("tr_TR");//Turkey
        LANG_LIST.add("en_FO");//Faroe Islands(Denmark)
        LANG_LIST.add("en_GL");//Greenland
        LANG_LIST.add("en_SM");//San Marino
        LANG_LIST.add("sl_SI");//Slovenian
        LANG_LIST.add("mk_MK");//North Macedonia
        LANG_LIST.add("en_LI");//Liechtenstein
        LANG_LIST.add("sr_ME");//Montenegro
        LANG_LIST.add("en_CA");//Canada English
        LANG_LIST.add("fr_CA");//Canada French
        LANG_LIST.add("en_US");//United States of America
        LANG_LIST.add("es_PR");//Puerto Rico
        LANG_LIST.add("es_MX");//Mexico
        LANG_LIST.add("en_JM");//Jamaica
        LANG_LIST.add("en_BB");//Barbados
        LANG_LIST.add("en_AG");//Antigua and Barbuda
        LANG_LIST.add("en_KY");//Cayman Islands
        LANG_LIST.add("en_BM");//Bermuda
        LANG_LIST.add("en_AN");//Netherlands Antilles
        LANG_LIST.add("en_AW");//Aruba
        LANG_LIST.add("en_BS");//Bahamas
        LANG_LIST.add("en_AI");//Anguilla
        LANG_LIST.add("en_DM");//Dominica
        LANG_LIST.add("en_CU");//Cuba
        LANG_LIST.add("es_DO");//Dominican Republic
        LANG_LIST.add("en_HT");//Haiti
        LANG_LIST.add("en_TT");//Trinidad
        LANG_LIST.add("az_AZ");//Azerbaijani 
        LANG_LIST.add("kk_KZ");//Kazakhstan 
        LANG_LIST.add("ru_KZ");//Russian 
        LANG_LIST.add("en_BT");//Bhutan
        LANG_LIST.add("hi_IN");//Hindi
        LANG_LIST.add("ur_PK");//Pakistan
        LANG_LIST.add("en_AF");//Afghanistan
        LANG_LIST.add("si_LK");//Sri lanka
        LANG_LIST.add("en_MM");//Myanmar
        LANG_LIST.add("ar_LB");//Lebanon
        LANG_LIST.add("ar_JO");//Jordan
        LANG_LIST.add("ar_SY");//Syria
        LANG_LIST.add("ar_IQ");//Iraq
        LANG_LIST.add("ar_KW");//Kuwait
        LANG_LIST.add("ar_SA");//Saudi Arabia
        LANG_LIST.add("ar_YE");//Yemen
        LANG_LIST.add("ar_OM");//Oman
        LANG_LIST.add("ar_AE");//United Arab Emirates
        // Android's Locale reports Hebrew with the legacy code "iw", so the entry uses "iw" rather
        // than "he".
        LANG_LIST.add("iw_IL");//Hebrew
        LANG_LIST.add("ar_BH");//Bahrain
        LANG_LIST.add("ar_QA");//Qatar
        LANG_LIST.add("en_MN");//Mongolia
        LANG_LIST.add("ne_NP");//Nepali
        LANG_LIST.add("uz_UZ");//Uzbekistan
        LANG_LIST.add("en_TJ");//Tajikistan
        LANG_LIST.add("en_KG");//Kyrgyzstan
        LANG_LIST.add("en_TM");//Turkmenistan
        LANG_LIST.add("ja_JP");//Japanese
        LANG_LIST.add("ko_KR");//Korean
        LANG_LIST.add("vi_VN");//Vietnam
        LANG_LIST.add("zh_HK");//Chinese (Hong Kong Special Administrative Region)
        LANG_LIST.add("zh_MO");//Chinese (Macau Special Administrative Region)
        LANG_LIST.add("en_KH");//Cambodia (Kampuchea)
        LANG_LIST.add("en_LA");//Laos
        LANG_LIST.add("zh_CN");//Chinese
        LANG_LIST.add("zh_TW");//Chinese
        LANG_LIST.add("bn_BD");//Bangladesh
        LANG_LIST.add("en_MV");//Maldives
        LANG_LIST.add("ms_MY");//Malaysia
        LANG_LIST.add("en_AU");//Australia
        // Likewise, Indonesian is reported as "in" rather than "id".
        LANG_LIST.add("in_ID");//Indonesia
        LANG_LIST.add("en_TL");//East Timor
        LANG_LIST.add("en_PH");//Philippines
        LANG_LIST.add("th_TH");//Thailand
        LANG_LIST.add("en_SG");//Singapore
        LANG_LIST.add("zh_SG");//Singapore
        LANG_LIST.add("en_BN");//Brunei
        LANG_LIST.add("en_NZ");//New Zealand
        LANG_LIST.add("en_PG");//Papua New Guinea
        LANG_LIST.add("en_TO");//Tonga
        LANG_LIST.add("en_VU");//Vanuatu
        LANG_LIST.add("en_FJ");//Fiji
        LANG_LIST.add("en_NC");//New Caledonia (Aneityum {Anatom})
        LANG_LIST.add("en_PF");//French Polynesia and Tahiti (Society islands)
        LANG_LIST.add("en_CK");//Cook Islands (includes Aitutaki)
        LANG_LIST.add("en_WS");//Samoa
        LANG_LIST.add("en_PW");//Palau(Belau {Palaos})
        LANG_LIST.add("ar_EG");//Egypt
        LANG_LIST.add("ar_DZ");//Algeria
        LANG_LIST.add("ar_MA");//Morocco
        LANG_LIST.add("ar_TN");//Tunisia
        LANG_LIST.add("ar_LY");//Libyan Arab Jamahiriya
        LANG_LIST.add("en_GM");//Gambia
        LANG_LIST.add("fr_SN");//Senegal
        LANG_LIST.add("en_MR");//Mauritania
        LANG_LIST.add("en_ML");//Mali
        LANG_LIST.add("en_GN");//Guinea
        LANG_LIST.add("fr_CI");//Cote D'Ivoire (Ivory Coast)
        LANG_LIST.add("en_BF");//Burkina Faso {Upper Volta}
        LANG_LIST.add("en_NE");//Niger
        LANG_LIST.add("en_TG");//Togo
        LANG_LIST.add("en_BJ");//Benin {Dahomey}
        LANG_LIST.add("en_MU");//Mauritius
        LANG_LIST.add("en_LR");//Liberia
        LANG_LIST.add("en_SL");//Sierra Leone
        LANG_LIST.add("en_GH");//Ghana
        LANG_LIST.add("en_NG");//Nigeria
        LANG_LIST.add("en_TD");//Chad
        LANG_LIST.add("en_CF");//Central African Republic (CAR)
        LANG_LIST.add("fr_CM");//Cameroon
        LANG_LIST.add("en_CV");//Cape Verde Islands
        LANG_LIST.add("en_ST");//Sao Tome and Principe
        LANG_LIST.add("en_GQ");//Equatorial Guinea
        LANG_LIST.add("en_GA");//Gabon (Gabonese Republic)
        LANG_LIST.add("fr_CG");//Congo (Brazzaville)
        LANG_LIST.add("fr_CD");//Congo (formerly Zaire), Dem. Rep.
        LANG_LIST.add("pt_AO");//Angola
        LANG_LIST.add("en_GW");//Guinea-Bissau
        LANG_LIST.add("en_SC");//Seychelles
        LANG_LIST.add("en_SD");//Sudan
        LANG_LIST.add("en_RW");//Rwanda
        LANG_LIST.add("en_ET");//Ethiopia
        LANG_LIST.add("en_SO");//Somalia
        LANG_LIST.add("en_DJ");//Djibouti (was French Somaliland or TAAI)
        LANG_LIST.add("sw_KE");//Kenya
        LANG_LIST.add("en_TZ");//Tanzania
        LANG_LIST.add("en_UG");//Uganda
        LANG_LIST.add("en_BI");//Burundi
        LANG_LIST.add("pt_MZ");//Mozambique
        LANG_LIST.add("en_ZM");//Zambia
        LANG_LIST.add("en_MG");//Madagascar
        LANG_LIST.add("en_RE");//Reunion (previously Bourbon Island)
        LANG_LIST.add("en_ZW");//Zimbabwe {Rhodesia}
        LANG_LIST.add("en_NA");//Namibia (Former German South West Africa)
        LANG_LIST.add("en_MW");//Malawi (formerly Nyasaland)
        LANG_LIST.add("en_LS");//Lesotho
        LANG_LIST.add("en_BW");//Botswana
        LANG_LIST.add("en_SZ");//Swaziland
        LANG_LIST.add("en_KM");//Comoros and Mayotte
        LANG_LIST.add("en_ZA");//South Africa
        LANG_LIST.add("en_ER");//Eritrea
        LANG_LIST.add("en_BZ");//Belize (was British Honduras)
        LANG_LIST.add("es_GT");//Guatemala
        LANG_LIST.add("es_SV");//El Salvador
        LANG_LIST.add("es_HN");//Honduras
        LANG_LIST.add("es_NI");//Nicaragua
        LANG_LIST.add("es_CR");//Costa Rica
        LANG_LIST.add("es_PA");//Panama
        LANG_LIST.add("es_PE");//Peru
        LANG_LIST.add("es_AR");//Argentina
        LANG_LIST.add("pt_BR");//Brazil
        LANG_LIST.add("es_CL");//Chile
        LANG_LIST.add("es_CO");//Colombia
        LANG_LIST.add("es_VE");//Venezuela
        LANG_LIST.add("es_BO");//Bolivia
        LANG_LIST.add("en_GY");//Guyana (was British Guiana)
        LANG_LIST.add("es_EC");//Ecuador
        LANG_LIST.add("en_GF");//French Guiana
        LANG_LIST.add("es_PY");//Paraguay
        LANG_LIST.add("es_SR");//Suriname
        LANG_LIST.add("es_UY");//Uruguay
        LANG_LIST.add("en_GP");//Guadeloupe
        LANG_LIST.add("en_GB");//United Kingdom
        LANG_LIST.add("en_TV");//Tuvalu
    }
}

/*
 * Intercepts requests to the manager console and decides, per URI, whether to pass them through,
 * rewrite the downstream page, or answer from resources bundled in the plugin jar. doFilter is the
 * single entry point. Screen URIs first pass start-up, browser and licence gates, and then the
 * Transfer, Redirect and SignIn screens set up or refuse a session. Every other screen goes
 * through security, which returns the ClientSession or writes an error page and throws. Template
 * screens are filled by respondWithTemplate from a token map seeded by getDefaultTokenValuesMap,
 * while overridden screens buffer the downstream output through bufferResponse and edit it; the
 * image sets and sessionMap belong to the filter instance and are shared by every request it
 * serves.
 */
package com.dranotix.officescanplugin;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.util.DateUtilities;
import com.dranotix.commoncore.util.FileUtilities;
import com.dranotix.commoncore.webclient.helpers.UserAgent;
import com.dranotix.commoncore.webclient.util.LimitedHttpServletRequest;
import com.dranotix.manager.core.Core;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.Version;
import com.dranotix.manager.core.alerts.Alerts;
import com.dranotix.manager.core.command.Command;
import com.dranotix.manager.core.command.HostDeployAgentSoftwareCommand;
import com.dranotix.manager.core.db.ActivationCode;
import com.dranotix.manager.core.db.ClientSession;
import com.dranotix.manager.core.db.Settings;
import com.dranotix.manager.core.db.SystemEvent;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.db.SystemSettingHidden;
import com.dranotix.manager.core.detectionengine.DetectionEngineFactory;
import com.dranotix.manager.core.license.LicenseUtilities;
import com.dranotix.manager.core.security.AccessType;
import com.dranotix.manager.core.security.AccessTypeException;
import com.dranotix.manager.core.security.CookieNotFoundException;
import com.dranotix.manager.core.security.Security;
import com.dranotix.manager.core.security.TimeoutException;
import com.dranotix.manager.core.util.ModuleUtilities;
import com.dranotix.manager.core.vs.SecurityUpdateApplier;
import com.dranotix.manager.core.vs.SecurityUpdateUtilities;
import com.dranotix.manager.webclient.CSAServlet;
import com.dranotix.manager.webclient.JSAServlet;
import com.dranotix.manager.webclient.ScreenServlet;
import com.dranotix.manager.webclient.initialization.InitializeServlet;
import com.dranotix.officescanplugin.util.RequestUtilities;
import com.dranotix.officescanplugin.util.StringResponseWrapper;
import com.pelsavio.PR;
import com.pelsavio.SrvSDK;
import com.pelsavio.ds.platform.plugin.AbstractHTTPFilter;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;

/**
 * Servlet filter for the plugin's screens. It guards access to the screens,
 * answers some of them from the plugin's own templates and replaces selected
 * images and style sheets with the plugin's resources.
 */
public class HTTPFilter extends AbstractHTTPFilter {

    protected Log log = LogFactory.getLog(HTTPFilter.class);

    /**
     * Any URI containing this text, anywhere in it, makes doFilter compute the last two path
     * segments for a lookup in pathSensitiveImagesToReplace.
     */
    public static final String IMAGE_PATH_IDENTIFIER = "i_";

    /**
     * Checked before the general .css case in doFilter, because this name also ends in .css; it is
     * served from the plugin's own copy in the jar rather than the downstream one.
     */
    public static final String TREND_CSS = "trend.css";
    public static final String CSS_EXTENSION = ".css";
    /**
     * doFilter matches every screen name with String.endsWith on the request URI, so the order of
     * the tests there decides which handler a URI reaches.
     */
    public static final String SCREEN_EXTENSION = ".screen";
    public static final String TTSELECT_HTC = "ttselect.htc";
    public static final String APPLICATION_SCREEN = "Application.screen";
    public static final String TRANSFER_SCREEN = "Transfer.screen";
    public static final String HELP_SCREEN = "Help.screen";
    public static final String SIGN_IN_SCREEN = "SignIn.screen";
    public static final String REDIRECT_SCREEN = "Redirect.screen";

    /**
     * ActivationCode and Activating screens are exempt from the licence redirect in doFilter, so
     * an unlicensed installation can still reach them; the rest of this group are only served
     * after security has produced a session.
     */
    public static final String ACTIVATION_CODE_SCREEN = "ActivationCode.screen";
    public static final String ACTIVATING_SCREEN = "Activating.screen";
    /**
     * The constant's value, not its name, is what matches: requests ending in Licenses.screen go
     * to processPluginConfigurationScreenRequest, and requests ending in Update.screen go to
     * processSecurityUpdatesScreenRequest.
     */
    public static final String PLUGIN_CONFIGURATION_SCREEN = "Licenses.screen";
    public static final String SECURITY_UPDATES_SCREEN = "Update.screen";
    public static final String EVENT_VIEWER_SCREEN = "EventViewer.screen";
    public static final String PAYLOADFILTER2_PROPERTIES_SCREEN = "PayloadFilter2Properties.screen";
    public static final String USER_MESSAGE_SCREEN = "UserMessage.screen";
    public static final String EULA_ERROR_SCREEN = "EULAError.screen";
    public static final String LICENSE_UPGRADE_INSTRUCTIONS_SCREEN = "LicenseUpgradeInstructions.screen";

    /**
     * Template names are resolved under the plugin's resources folder in the jar by
     * respondWithTemplate; only EULA_TEMPLATE is looked up with locale suffixes, through
     * respondWithLocalizedTemplate.
     */
    public static final String SYSTEM_MESSAGE_TEMPLATE = "systemmessage.html";
    public static final String ACTIVATION_PROGRESS_TEMPLATE = "activationprogress.html";
    public static final String ACTIVATION_CODE_TEMPLATE = "activationcode.html";
    public static final String ACTIVATION_SUCCESS_TEMPLATE = "activationsuccess.html";
    public static final String ACTIVATION_FAILURE_TEMPLATE = "activationfailure.html";
    public static final String PLUG_IN_CONFIGURATION_TEMPLATE = "pluginconfiguration.html";
    public static final String SECURITY_UPDATES_TEMPLATE = "securityupdates.html";
    public static final String USER_MESSAGE_TEMPLATE = "usermessage.html";
    public static final String EULA_TEMPLATE = "eula.html";
    public static final String EULA_ERROR_TEMPLATE = "eulaerror.html";
    public static final String LICENSE_UPGRADE_INSTRUCTIONS_TEMPLATE = "licenseupgradeinstructions.html";

    public static String URL_PR_REGISTER_ONLINE = "https://registration.vendor.example/registration/us/en-us/product_login.aspx?";
    /**
     * Placeholders that getDefaultTokenValuesMap maps to the shared script tag and style sheet
     * link; respondWithTemplate uses them as regular expressions, and they contain no characters
     * with special meaning there.
     */
    public static final String JSA_TOKEN = "<!-- __JSA__ -->";
    public static final String CSA_TOKEN = "<!-- __CSA__ -->";

    /**
     * Database property read by the Application screen and written by the UserMessage screen; it
     * holds "true" or "false", and an unset or empty value counts as true.
     */
    public static final String PROPERTY_USER_MESSAGE_ENABLED = "displayUserMessage";

    /**
     * Matched against the last path segment only, so a request for idf_dot.gif in any folder is
     * answered with the plugin's copy; the name doubles as the resource path under the plugin's
     * resources folder.
     */
    protected Set<String> imagesToReplace = new HashSet<String>();
    /**
     * Matched by the last two path segments, as built in doFilter.
     */
    protected Set<String> pathSensitiveImagesToReplace = new HashSet<String>();

    /**
     * Fills both lookup sets once per filter instance; doFilter only reads them afterwards.
     * Entries in the second set are two-segment keys such as i_16/manager.gif, the same shape
     * doFilter builds from the URI when it contains i_.
     */
    public HTTPFilter() {
        imagesToReplace.add("idf_dot_cui.gif");
        imagesToReplace.add("idf_progress_bar.gif");
        imagesToReplace.add("idf_icons_expired.gif");
        imagesToReplace.add("idf_icons_valid.gif");
        imagesToReplace.add("idf_icons_warning.gif");
        imagesToReplace.add("idf_yellow_bottom_bar.gif");
        imagesToReplace.add("idf_yellow_bottom_left.gif");
        imagesToReplace.add("idf_yellow_bottom_right.gif");
        imagesToReplace.add("idf_yellow_top_bar.gif");
        imagesToReplace.add("idf_yellow_top_left.gif");
        imagesToReplace.add("idf_yellow_top_right.gif");
        imagesToReplace.add("idf_disable_status1.gif");
        imagesToReplace.add("idf_enable_status1.gif");
        imagesToReplace.add("idf_bary_bottom_bar.gif");
        imagesToReplace.add("idf_bary_bottom_left.gif");
        imagesToReplace.add("idf_bary_bottom_right.gif");
        imagesToReplace.add("idf_bary_left.gif");
        imagesToReplace.add("idf_bary_right.gif");
        imagesToReplace.add("idf_bary_top_bar.gif");
        imagesToReplace.add("idf_bary_top_left.gif");
        imagesToReplace.add("idf_bary_top_right.gif");
        imagesToReplace.add("idf_icon_status_disabled.gif");
        imagesToReplace.add("idf_icon_status_enabled.gif");
        imagesToReplace.add("idf_inprogress.gif");
        imagesToReplace.add("idf_step1.gif");
        imagesToReplace.add("idf_step2.gif");
        imagesToReplace.add("idf_step3.gif");
        imagesToReplace.add("idf_step4.gif");
        imagesToReplace.add("idf_1space.gif");
        imagesToReplace.add("idf_1space_cui.gif");
        imagesToReplace.add("idf_url_help.gif");
        imagesToReplace.add("idf_dot.gif");

        pathSensitiveImagesToReplace.add("i_16/security_update.gif");
        pathSensitiveImagesToReplace.add("i_16/security_update_disabled.gif");
        pathSensitiveImagesToReplace.add("i_16/manager.gif");
        pathSensitiveImagesToReplace.add("i_16/manager_disabled.gif");
        pathSensitiveImagesToReplace.add("i_h48/vulnerabilityshieldupdates.gif");
        pathSensitiveImagesToReplace.add("i_wizard/security_update.jpg");
        pathSensitiveImagesToReplace.add("i_png/dsm.png");
        pathSensitiveImagesToReplace.add("i_png/dsm_disabled.png");
        pathSensitiveImagesToReplace.add("i_w48/manager.gif");
    }

    private boolean getLicenseActivated() {
        return PluginLicenseUtilities.isLicenseActivated();
    }

    /**
     * True only when the licence is past expiry and grace and the current activation code reports
     * version type 0.
     */
    private boolean isLicenseTrailAndExpiry() {
        return PluginLicenseUtilities.isPastExpiryAndGrace()
                && PluginLicenseUtilities.getActivationCode().getVersionType() == 0;
    }

    /**
     * Dispatches a request to the matching screen handler or resource replacement,
     * or passes it on down the chain.
     *
     * @param request  the request
     * @param response the response
     * @param chain    the filter chain
     * @throws ServletException on servlet errors
     * @throws IOException      on I/O errors
     */
    public void doFilter(final HttpServletRequest request,
                         final HttpServletResponse response,
                         final FilterChain chain) throws ServletException, IOException {
        // Must run before any parameter is read in this request, because the container fixes the
        // request encoding at the first parameter access; the handlers then decode form fields
        // such as the activation code parts as UTF-8.
        request.setCharacterEncoding("UTF-8");
        boolean screenRequest;
        String uri = request.getRequestURI();
        log.debug("Processing Request: " + uri);
        try {
            // Last path segment, used for the imagesToReplace lookup; getRequestURI excludes the
            // query string, so "/x/images/idf_dot.gif?v=2" still gives "idf_dot.gif".
            String file = uri.substring(uri.lastIndexOf("/") + 1);
            screenRequest = uri.endsWith(SCREEN_EXTENSION);
            String imagePath = "";
            if (uri.indexOf(IMAGE_PATH_IDENTIFIER) >= 0) {
                // The second lastIndexOf starts one character before the final slash, so it finds
                // the slash before the parent folder. For "/ui/i_16/manager.gif" the cut falls
                // after the slash before i_16, giving "i_16/manager.gif".
                imagePath = uri.substring(uri.lastIndexOf("/", uri.lastIndexOf("/") - 1) + 1);
            }
            if (screenRequest) {
                // True when the licence is not activated and the URI is none of the screens that
                // must stay reachable to sign in or activate. SignIn.screen is exempt only in
                // developer mode, so outside it an unlicensed sign-in is sent to activation
                // instead of getting the access-denied page.
                boolean redirectToActivation = !(getLicenseActivated()
                        || uri.endsWith(TRANSFER_SCREEN)
                        || uri.endsWith(REDIRECT_SCREEN)
                        || uri.endsWith(ACTIVATION_CODE_SCREEN)
                        || uri.endsWith(ACTIVATING_SCREEN)
                        || (ManagerGlobals.isDeveloperMode() && uri.endsWith(SIGN_IN_SCREEN)));
                // The checks run in this order: an uninitialised manager or an old browser gets an
                // error page before any licence or session work, and a due activation redirect
                // wins over every screen handler.
                if (!InitializeServlet.isInitialized()) {
                    respondWithError(request, response, "all.failedToStart");
                } else if (UserAgent.isMSIEVersionLessThan("6.0", request)) {
                    respondWithError(request, response, "all.minIEVersionError");
                } else if (redirectToActivation) {
                    // Relative redirect with an empty query; the browser resolves it against the
                    // current folder, so it lands on the activation screen beside the requested
                    // one.
                    response.sendRedirect(ACTIVATION_CODE_SCREEN + "?");
                } else if (uri.endsWith(TRANSFER_SCREEN)) {
                    // Transfer, SignIn and Redirect are handled before security. Transfer and
                    // Redirect create the session cookie from an sID parameter, and SignIn either
                    // refuses or passes through, so none of them needs an existing session.
                    processTransferScreenRequest(request, response, chain);
                } else if (uri.endsWith(SIGN_IN_SCREEN)) {
                    processSignInScreenRequest(request, response, chain);
                } else if (uri.endsWith(REDIRECT_SCREEN)) {
                    processRedirectScreenRequest(request, response, chain);
                } else {
                    // Do the Plugin Screen Security and get a ClientSession object.
                    ClientSession clientSession = security(request, response, uri);
                    // security either returns a session or has already written an error page and
                    // thrown SecurityException, which the catch at the end of doFilter logs; none
                    // of the branches below run without a session.
                    if (uri.endsWith(ACTIVATION_CODE_SCREEN)) {
                        processActivationCodeScreenRequest(request, response, chain, clientSession);
                    } else if (uri.endsWith(APPLICATION_SCREEN)) {
                        processApplicationScreenRequest(request, response, chain, clientSession);
                    } else if (uri.endsWith(ACTIVATING_SCREEN)) {
                        processActivatingScreenRequest(request, response, chain, clientSession);
                    } else if (uri.endsWith(PLUGIN_CONFIGURATION_SCREEN)) {
                        processPluginConfigurationScreenRequest(request, response, chain, clientSession);
                    } else if (uri.endsWith(SECURITY_UPDATES_SCREEN)) {
                        processSecurityUpdatesScreenRequest(request, response, chain, clientSession);
                    } else if (uri.endsWith(EVENT_VIEWER_SCREEN)) {
                        processEventViewerScreenRequest(request, response, chain);
                    } else if (uri.endsWith(PAYLOADFILTER2_PROPERTIES_SCREEN)) {
                        processPayloadFilter2PropertiesScreenRequest(request, response, chain);
                    } else if (uri.endsWith(USER_MESSAGE_SCREEN)) {
                        processUserMessageScreenRequest(request, response, chain);
                    } else if (uri.endsWith(EULA_ERROR_SCREEN)) {
                        processEulaErrorScreenRequest(request, response, chain, clientSession);
                    } else if (uri.endsWith(LICENSE_UPGRADE_INSTRUCTIONS_SCREEN)) {
                        processLicenseUpgradeInstructionScreenRequest(request, response, chain, clientSession);
                    } else {
                        // Screens this filter does not override are served unchanged by the rest
                        // of the chain, after still passing the session check above.
                        chain.doFilter(request, response);
                    }
                }
            } else {
                if (uri.endsWith(TREND_CSS)) {
                    replaceResponseWithCSSFile(request, response, chain, TREND_CSS);
                } else if (uri.endsWith(CSS_EXTENSION)) {
                    // Other style sheets come from the downstream servlet and are buffered so the
                    // font substitution can run on them. Content type and charset are set before
                    // getWriter, because the writer's encoding is fixed when it is obtained.
                    response.setContentType("text/css");
                    response.setCharacterEncoding("UTF-8");
                    PrintWriter out = response.getWriter();
                    String s = bufferResponse(request, response, chain);
                    s = doCustomFontReplacement(s);
                    out.write(s);
                } else {
                    // Whole-name matches are tried before the two-segment keys. In both cases, if
                    // the jar has no such resource, replaceResponseWithGIFImage falls back to the
                    // chain and the original image is served.
                    if (imagesToReplace.contains(file)) {
                        replaceResponseWithGIFImage(request, response, chain, file);
                    } else if (imagePath.length() > 0 && pathSensitiveImagesToReplace.contains(imagePath)) {
                        replaceResponseWithGIFImage(request, response, chain, imagePath);
                    } else {
                        chain.doFilter(request, response);
                    }
                }
            }
        } catch (SecurityException ex) {
            // Reached after security has already written an error response, so only a log entry is
            // added here and the client sees that error page.
            log.error("Unable to respond due to security", ex);
        }
    }

    /**
     * Runs the rest of the chain into a StringResponseWrapper instead of the real response and
     * returns the captured body as a String. Callers can then edit the downstream page, but they
     * must write the result themselves, or the client gets an empty body.
     */
    protected static String bufferResponse(HttpServletRequest request, HttpServletResponse response,
                                           FilterChain chain) throws ServletException, IOException {
        StringResponseWrapper wrapper = new StringResponseWrapper(response);
        chain.doFilter(request, wrapper);
        return wrapper.toString();
    }

    /**
     * Renders the system message template with a localised message taken from the resource key
     * errorKey, for example "transfer.timeout". No session is passed to getDefaultTokenValuesMap,
     * so the page gets the script and style tags but no __RID__ value.
     */
    protected void respondWithError(HttpServletRequest request, HttpServletResponse response,
                                    String errorKey) throws ServletException, IOException {
        ResourceManager rm = Globals.getOurDefaultRM();
        HashMap<String, String> tokenValues = getDefaultTokenValuesMap(null);
        tokenValues.put("<!-- __MESSAGE__ -->", rm.getString(errorKey));
        respondWithTemplate(SYSTEM_MESSAGE_TEMPLATE, request, response, tokenValues);
    }

    /**
     * Prefers the most specific bundled variant. With a default locale of ja_JP and template
     * "eula.html", it tries "eula_ja_JP.html", then "eula_ja.html", then "eula.html"; a null
     * locale goes straight to the base name.
     */
    protected void respondWithLocalizedTemplate(String template,
                                                HttpServletRequest request, HttpServletResponse response, HashMap<String, String> tokenValues)
            throws ServletException, IOException {
        Locale l = ManagerGlobals.getDefaultLocale();
        if (l == null) {
            respondWithTemplate(template, request, response, tokenValues);
            return;
        }
        String language = l.getLanguage();
        String country = l.getCountry();

        String templateWithLanguage;
        String templateWithLanguageAndCountry;
        // A name without a dot gets the suffixes appended directly, so "eula" becomes "eulaja" and
        // "eulaja_JP", with no separator before the language.
        int extensionStart = template.lastIndexOf(".");
        if (extensionStart != -1) {
            String stem = template.substring(0, extensionStart);
            String extension = template.substring(extensionStart);

            templateWithLanguage = stem + "_" + language + extension;
            // A locale with no country still builds a name such as "eula_en_.html"; when no such
            // resource exists, the language-only name is tried next.
            templateWithLanguageAndCountry = stem + "_" + language + "_" + country + extension;
        } else {
            templateWithLanguage = template + language;
            templateWithLanguageAndCountry = template + language + "_" + country;
        }

        String fullResourcePathWithLanguage = "com/dranotix/officescanplugin/resources/" + templateWithLanguage;
        String fullResourcePathWithLanguageAndCountry = "com/dranotix/officescanplugin/resources/" + templateWithLanguageAndCountry;

        // Presence is tested by loading the bytes, and respondWithTemplate then loads them again
        // under the chosen name.
        if (null != Globals.getContext().getBytesFromJar(fullResourcePathWithLanguageAndCountry)) {
            respondWithTemplate(templateWithLanguageAndCountry, request, response, tokenValues);
        } else if (null != Globals.getContext().getBytesFromJar(fullResourcePathWithLanguage)) {
            respondWithTemplate(templateWithLanguage, request, response, tokenValues);
        } else {
            // No localized version exists.
            respondWithTemplate(template, request, response, tokenValues);
        }
    }

    /**
     * Loads the template from the jar as UTF-8 and first expands ${key} references from the
     * plugin's resource manager. It then applies each tokenValues entry with replaceAll and writes
     * the result as text/html. The two passes are separate, so a token value that contains ${...}
     * is inserted as it stands and not expanded.
     */
    protected void respondWithTemplate(String template, HttpServletRequest request,
                                       HttpServletResponse response, HashMap<String, String> tokenValues)
            throws ServletException, IOException {
        ResourceManager rm = Globals.getOurDefaultRM();
        String fullResourcePath = "com/dranotix/officescanplugin/resources/" + template;
        byte[] b = Globals.getContext().getBytesFromJar(fullResourcePath);
        String s = new String(b, "UTF-8");

        // Replace ${key} placeholders with localized resource strings.
        int leftIndex = s.indexOf("${");
        if (leftIndex != -1) {
            // The closing brace is searched from leftIndex, and indexOf's result is offset by it.
            // In "Hi ${a.b}!" leftIndex is 3 and the brace lies 5 further on, so rightIndex is 8
            // and the key is "a.b".
            int rightIndex = leftIndex + s.substring(leftIndex).indexOf("}");
            while (leftIndex != -1 && rightIndex != -1) {
                // If no "}" follows, indexOf returns -1 and rightIndex becomes leftIndex - 1,
                // which fails this test; the loop stops there, and any later ${...} in the page
                // stays unexpanded.
                if (leftIndex < rightIndex) {
                    s = s.substring(0, leftIndex) + rm.getString(s.substring(leftIndex + 2, rightIndex)) + s.substring(rightIndex + 1, s.length());
                    // Each search restarts from the beginning of the rebuilt string, since the
                    // replacement has shifted every later position.
                    leftIndex = s.indexOf("${");
                    if (leftIndex < 0) {
                        break;
                    }
                    rightIndex = leftIndex + s.substring(leftIndex).indexOf("}");
                } else {
                    break;
                }
            }
        }

        // HashMap iteration order is unspecified, so token replacements must not depend on one
        // another. A value that contains another key may or may not be replaced again, depending
        // on that order.
        Set<Map.Entry<String, String>> set = tokenValues.entrySet();
        String value;
        for (Map.Entry<String, String> entry : set) {
            value = entry.getValue();
            // Each token key is used as a regular expression and each value as a replacement
            // string, so a "$" in a value would be read as a group reference. Escaping it makes
            // "$5" come out literally. A key that fails to compile, or a value the replacement
            // rejects, is logged and skipped, and the rest of the tokens still apply.
            value = value.replaceAll("\\$", "\\\\\\$");
            try {
                s = s.replaceAll(entry.getKey(), value);
            } catch (Exception e) {
                log.warn("Bad key or expression found during substituion, ignoring: " + entry.toString());
            }
        }

        response.setContentType("text/html");
        response.setCharacterEncoding("UTF-8");
        PrintWriter out = response.getWriter();
        out.write(s);
    }

    /**
     * Serves a jar resource as the response body, or lets the chain answer when the resource is
     * absent, so a missing override leaves the original image in place. resource is a path
     * relative to the plugin's resources folder, for example i_16/manager.gif.
     */
    protected void replaceResponseWithGIFImage(HttpServletRequest request, HttpServletResponse response,
                                               FilterChain chain, String resource) throws ServletException, IOException {
        String fullResourcePath = "com/dranotix/officescanplugin/resources/" + resource;
        byte[] b = Globals.getContext().getBytesFromJar(fullResourcePath);
        if (b == null) {
            chain.doFilter(request, response);
        } else {
            response.setContentType("image/gif");
            ServletOutputStream out = response.getOutputStream();
            out.write(b);
        }
    }

    /**
     * Same fallback rule as replaceResponseWithGIFImage, with application/pdf as the content type.
     */
    protected void replaceResponseWithPDFFile(HttpServletRequest request, HttpServletResponse response,
                                              FilterChain chain, String resource) throws ServletException, IOException {
        String fullResourcePath = "com/dranotix/officescanplugin/resources/" + resource;
        byte[] b = Globals.getContext().getBytesFromJar(fullResourcePath);
        if (b == null) {
            chain.doFilter(request, response);
        } else {
            response.setContentType("application/pdf");
            ServletOutputStream out = response.getOutputStream();
            out.write(b);
        }
    }

    /**
     * The jar copy is read directly, without buffering the chain. Font substitution applies only
     * to that copy, not to the fallback answer from the chain.
     */
    protected void replaceResponseWithCSSFile(HttpServletRequest request, HttpServletResponse response,
                                              FilterChain chain, String resource) throws ServletException, IOException {
        String fullResourcePath = "com/dranotix/officescanplugin/resources/" + resource;
        byte[] b = Globals.getContext().getBytesFromJar(fullResourcePath);
        if (b == null) {
            chain.doFilter(request, response);
        } else {
            response.setContentType("text/css");
            response.setCharacterEncoding("UTF-8");
            PrintWriter out = response.getWriter();
            String s = new String(b, "UTF-8");
            s = doCustomFontReplacement(s);
            out.write(s);
        }
    }

    private static String doCustomFontReplacement(String s) {
        ResourceManager rm = Globals.getOurDefaultRM();
        String fontsCustom = rm.getString("configuration.fonts.custom");
        if (fontsCustom != null && fontsCustom.length() > 0) {
            String fontsReplace = rm.getString("configuration.fonts.replace");
            String[] fontsReplaceItems = fontsReplace.split("\\|");
            for (String fontsReplaceItem : fontsReplaceItems) {
                if (fontsReplaceItem != null && fontsReplaceItem.length() > 0) {
                    s = s.replaceAll(fontsReplaceItem, fontsCustom);
                }
            }
            s = "@charset \"UTF-8\";\r\n" + s;
        }
        return s;
    }

    // Escapes text for safe inclusion in HTML markup.
    private static String escapeHtml(String text) {
        // Null passes through as null. The ampersand is replaced along with the markup and quote
        // characters, so an input such as "a&lt;" comes back as "a&amp;lt;" and displays exactly
        // as typed.
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\'':
                    sb.append("&#39;");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    // Returns true if the URL is relative to the current location (no scheme, no host).
    private static boolean isRelativeUrl(String url) {
        // Rejects null, empty and anything starting with "/", which also excludes
        // protocol-relative forms such as "//host/x".
        if (url == null || url.length() == 0 || url.startsWith("/")) {
            return false;
        }
        for (int i = 0; i < url.length(); i++) {
            char c = url.charAt(i);
            // Any space, control character, backslash or DEL character rejects the URL outright.
            if (c <= ' ' || c == '\\' || c == 0x7f) {
                return false;
            }
        }
        int end = url.length();
        // A colon only counts as a scheme separator when it comes before the first "/", "?" or
        // "#". "Application.screen?doNotdisplayMessage=true" has no colon and passes.
        // "javascript:x" has its colon at 10 and no delimiter, so it fails. "a/b:c" passes because
        // its colon at 3 follows the slash at 1.
        for (char delimiter : new char[]{'/', '?', '#'}) {
            int idx = url.indexOf(delimiter);
            if (idx >= 0 && idx < end) {
                end = idx;
            }
        }
        int colon = url.indexOf(':');
        return colon < 0 || colon > end;
    }

    // Encodes a value for use as a URL query parameter.
    private static String encodeParameter(String value) throws IOException {
        // Form encoding with UTF-8 turns a space into "+" and "&" into "%26". A null value stays
        // null, and string concatenation by the caller then writes it as "null".
        return value == null ? null : URLEncoder.encode(value, "UTF-8");
    }

    /**
     * Seeds the token map that every template response starts from, with script and sheet names
     * from JSAServlet and CSAServlet and the sheet chosen for the manager's default locale.
     * __RID__ is added only when a session is given; without one, a template containing __RID__
     * keeps that text unchanged.
     */
    private static HashMap<String, String> getDefaultTokenValuesMap(ClientSession clientSession) {
        HashMap<String, String> tokenValues = new HashMap<String, String>();
        tokenValues.put(JSA_TOKEN,
                "<script language=\"javascript\" src=\"" + JSAServlet.getScriptName("scripts") + "\"></script>");
        tokenValues.put(CSA_TOKEN,
                "<link rel=\"stylesheet\" href=\"" + CSAServlet.getSheetName("theme/tmgrey/", ManagerGlobals.getDefaultLocale()) + "\" type=\"text/css\" rev=\"stylesheet\" />");
        if (clientSession != null) {
            tokenValues.put("__RID__", clientSession.getRID());
        }
        return tokenValues;
    }

    /**
     * Turns an sID query parameter into a session cookie and then sends the browser to
     * Application.screen. Every failure ends in an error page instead of a redirect: a missing sID
     * or an unknown session gives transfer.exception, and a timed-out session gives
     * transfer.timeout.
     */
    private void processTransferScreenRequest(HttpServletRequest request, HttpServletResponse response,
                                              FilterChain chain) throws IOException, ServletException {
        String sID = request.getParameter("sID");
        if (sID != null) {
            try {
                //  Authenticate the SID
                ClientSession clientSession = Security.getClientSession(sID, AccessType.GUI);
                if (clientSession != null) {
                    Cookie cookie = new Cookie("sID", clientSession.getSID());
                    response.addCookie(cookie);
                    if (log.isDebugEnabled()) {
                        log.debug("Created sID cookie. Now redirecting to Application Screen...");
                    }
                    response.sendRedirect(APPLICATION_SCREEN + "?");
                } else {
                    // Thrown inside the try, so the matching catch below writes the error page
                    // here, rather than leaving it to doFilter's catch, which only logs.
                    throw new SecurityException();
                }
            } catch (SecurityException ex) {
                log.warn("Unable to grant access", ex);
                respondWithError(request, response, "transfer.exception");
            } catch (AccessTypeException ex) {
                log.warn("Unable to grant access", ex);
                respondWithError(request, response, "transfer.exception");
            } catch (TimeoutException ex) {
                log.warn("Unable to grant access", ex);
                respondWithError(request, response, "transfer.timeout");
            } catch (CookieNotFoundException ex) {
                log.warn("Unable to grant access", ex);
                respondWithError(request, response, "transfer.exception");
            }
        } else {
            log.warn("Unable to grant access, null sID");
            respondWithError(request, response, "transfer.exception");
        }
    }

    /**
     * Like the Transfer screen, authenticates the sID parameter and sets the cookie. It then picks
     * a destination from the target parameter, compared case-insensitively: alertssummary, hosts
     * or details. Both sID and target must be present, although the log message names only the
     * sID.
     */
    private void processRedirectScreenRequest(HttpServletRequest request, HttpServletResponse response,
                                              FilterChain chain) throws IOException, ServletException {
        String sID = request.getParameter("sID");
        String target = request.getParameter("target");
        if (sID != null && target != null) {
            try {
                //  Authenticate the SID
                ClientSession clientSession = Security.getClientSession(sID, AccessType.GUI);
                if (clientSession != null) {
                    Cookie cookie = new Cookie("sID", clientSession.getSID());
                    response.addCookie(cookie);
                    if (log.isDebugEnabled()) {
                        log.debug("Created sID cookie.");
                    }
                    // Redirect.screen is exempt from the licence redirect in doFilter, so the
                    // licence is checked here instead. An unlicensed request gets an error page,
                    // after the cookie has already been added.
                    if (!getLicenseActivated()) {
                        respondWithError(request, response, "all.license.state.notActivated");
                    } else if (target.toLowerCase().equals("alertssummary")) {
                        if (log.isDebugEnabled()) {
                            log.debug("Now redirecting to AlertsSummary Screen...");
                        }
                        response.sendRedirect("AlertsSummary.screen?hostFilter=0");
                    } else if (target.toLowerCase().equals("hosts")) {
                        // severity accepts a word or a colour, for example "critical" or "red",
                        // each mapped to a Hosts screen filter on the status icon of that colour;
                        // any other value, or none, gives transfer.exception.
                        String severity = request.getParameter("severity");
                        if (log.isDebugEnabled()) {
                            log.debug("Now redirecting to Hosts Screen...");
                        }
                        if (severity == null) {
                            respondWithError(request, response, "transfer.exception");
                        } else if (severity.toLowerCase().equals("critical") || severity.toLowerCase().equals("red")) {
                            response.sendRedirect("Hosts.screen?all=true&searchOpen=true&searchActive_0=true&searchColumn_0=summaryMergedHostLightIcon&searchType_0=EQUAL&searchQuery_0=i_16/red.gif");
                        } else if (severity.toLowerCase().equals("warning") || severity.toLowerCase().equals("yellow")) {
                            response.sendRedirect("Hosts.screen?all=true&searchOpen=true&searchActive_0=true&searchColumn_0=summaryMergedHostLightIcon&searchType_0=EQUAL&searchQuery_0=i_16/yellow.gif");
                        } else if (severity.toLowerCase().equals("managed") || severity.toLowerCase().equals("green")) {
                            response.sendRedirect("Hosts.screen?all=true&searchOpen=true&searchActive_0=true&searchColumn_0=summaryMergedHostLightIcon&searchType_0=EQUAL&searchQuery_0=i_16/green.gif");
                        } else if (severity.toLowerCase().equals("locked") || severity.toLowerCase().equals("grey")) {
                            response.sendRedirect("Hosts.screen?all=true&searchOpen=true&searchActive_0=true&searchColumn_0=summaryMergedHostLightIcon&searchType_0=EQUAL&searchQuery_0=i_16/grey.gif");
                        } else if (severity.toLowerCase().equals("unmanaged") || severity.toLowerCase().equals("blue")) {
                            response.sendRedirect("Hosts.screen?all=true&searchOpen=true&searchActive_0=true&searchColumn_0=summaryMergedHostLightIcon&searchType_0=EQUAL&searchQuery_0=i_16/blue.gif");
                        } else {
                            respondWithError(request, response, "transfer.exception");
                        }
                    } else if (target.toLowerCase().equals("details")) {
                        String hostID = request.getParameter("hostID");
                        if (log.isDebugEnabled()) {
                            log.debug("Now redirecting to Details Screen...");
                        }
                        try {
                            // Only a positive integer reaches the Details URL: "abc" is caught as
                            // NumberFormatException, "0" or "-3" fail the range test, and "42"
                            // redirects to Details.screen?hostID=42. Because the text is parsed
                            // first, what goes into the URL is digits with at most a leading plus
                            // sign.
                            if (hostID == null || Integer.parseInt(hostID) <= 0) {
                                respondWithError(request, response, "transfer.exception");
                            } else {
                                response.sendRedirect("Details.screen?hostID=" + hostID);
                            }
                        } catch (NumberFormatException e) {
                            respondWithError(request, response, "transfer.exception");
                        }
                    } else {
                        respondWithError(request, response, "transfer.exception");
                    }
                } else {
                    throw new SecurityException();
                }
            } catch (SecurityException ex) {
                log.warn("Unable to grant access", ex);
                respondWithError(request, response, "transfer.exception");
            } catch (AccessTypeException ex) {
                log.warn("Unable to grant access", ex);
                respondWithError(request, response, "transfer.exception");
            } catch (TimeoutException ex) {
                log.warn("Unable to grant access", ex);
                respondWithError(request, response, "transfer.timeout");
            } catch (CookieNotFoundException ex) {
                log.warn("Unable to grant access", ex);
                respondWithError(request, response, "transfer.exception");
            }
        } else {
            log.warn("Unable to grant access, null sID");
            respondWithError(request, response, "transfer.exception");
        }
    }

    /**
     * Either renders the user message template or passes on to the downstream application page.
     * The second path first runs a host synchronization when the plugin's synchronize-on-login
     * setting parses as true.
     */
    private void processApplicationScreenRequest(HttpServletRequest request, HttpServletResponse response,
                                                 FilterChain chain, ClientSession clientSession) throws IOException, ServletException {
        String userMessageEnabled = Globals.getContext().getDatabaseProperty(PROPERTY_USER_MESSAGE_ENABLED);
        // An unset property defaults to showing the message. The continue URL below sets
        // doNotdisplayMessage, so returning from the message page goes on to the application.
        boolean displayMessage = !RequestUtilities.getParameterAsBoolean(request, "doNotdisplayMessage");
        // Boolean.parseBoolean gives true only for "true", ignoring case, so any other stored
        // text, such as "yes", turns the message off.
        if (userMessageEnabled == null || userMessageEnabled.length() == 0) {
            userMessageEnabled = String.valueOf(true);
        }
        if (Boolean.parseBoolean(userMessageEnabled) && displayMessage) {
            HashMap<String, String> tokenValues = getDefaultTokenValuesMap(clientSession);
            tokenValues.put("__CONTINUE_URL__", "Application.screen?doNotdisplayMessage=true");
            respondWithTemplate(USER_MESSAGE_TEMPLATE, request, response, tokenValues);
        } else {
            // Synchronize hosts on login if configured
            if (Boolean.parseBoolean(Globals.getSetting("officeScanPlugin.synchronizeOnLogin"))) {
                Plugin.runHostSynchronizeTaskNow();
            }
            // Headers are set before getWriter and before the chain runs, so the page is written
            // as UTF-8 with the no-cache headers in place.
            setResponseHeadersForScreenOverrides(response);
            PrintWriter out = response.getWriter();
            String s = bufferResponse(request, response, chain);
            // The pattern escapes "#"; every "#808080" in the page, in markup or in inline styles,
            // becomes "#AAAAAA".
            s = s.replaceAll("\\#808080", "#AAAAAA"); // Lighten the disabled link colour
            out.write(s);
        }
    }

    /**
     * session=timeout is checked first, so a timed-out session gets the timeout page even in
     * developer mode; otherwise only developer mode lets the real sign-in page through.
     */
    private void processSignInScreenRequest(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
        // Display the Access denied message if we are not in developer mode.
        String session = request.getParameter("session");
        if (session != null && "timeout".equals(session)) {
            respondWithError(request, response, "transfer.timeout");
        } else if (!ManagerGlobals.isDeveloperMode()) {
            respondWithError(request, response, "transfer.accessFromPluginManager");
        } else {
            chain.doFilter(request, response);
        }
    }

    /**
     * One handler serves both steps of the form: a first visit renders the code entry template,
     * and a postback renders the progress template with the same values. Any AC-n parameters are
     * escaped and echoed so the form can be refilled, for example from the Activating screen's
     * back link. The EULA branch is considered only for non-postback requests that have canCancel
     * set and acceptedEULA unset.
     */
    private void processActivationCodeScreenRequest(HttpServletRequest request, HttpServletResponse response,
                                                    FilterChain chain, ClientSession clientSession) throws IOException, ServletException {
        boolean canCancel = RequestUtilities.getParameterAsBoolean(request, "canCancel");
        boolean acceptedEULA = RequestUtilities.getParameterAsBoolean(request, "acceptedEULA");
        // Display the EULA if the license is past expiry and grace and the
        // request was not posted from the EULA agree button.
        if (!RequestUtilities.isPostback(request) && canCancel && !acceptedEULA) {
            HashMap<String, String> tokenValues = getDefaultTokenValuesMap(clientSession);
            try {
                if (PluginLicenseUtilities.isPastExpiryAndGrace()) {
                    respondWithLocalizedTemplate(EULA_TEMPLATE, request, response, tokenValues);
                    return;
                }
            } catch (Exception e) {
                // An exception from the expiry check gives the activation error page rather than
                // skipping the EULA.
                log.error("ActivationCode screen - PluginLicense.isPastExpiryAndGrace() threw an exception", e);
                respondWithError(request, response, "all.error.errorOnActivation");
                return;
            }
        }

        // Display the activation code screen
        String ac1 = RequestUtilities.getParameterAsString(request, "AC-1");
        String ac2 = RequestUtilities.getParameterAsString(request, "AC-2");
        String ac3 = RequestUtilities.getParameterAsString(request, "AC-3");
        String ac4 = RequestUtilities.getParameterAsString(request, "AC-4");
        String ac5 = RequestUtilities.getParameterAsString(request, "AC-5");
        String ac6 = RequestUtilities.getParameterAsString(request, "AC-6");
        String ac7 = RequestUtilities.getParameterAsString(request, "AC-7");
        HashMap<String, String> tokenValues = getDefaultTokenValuesMap(clientSession);
        tokenValues.put("__AC1__", escapeHtml(ac1));
        tokenValues.put("__AC2__", escapeHtml(ac2));
        tokenValues.put("__AC3__", escapeHtml(ac3));
        tokenValues.put("__AC4__", escapeHtml(ac4));
        tokenValues.put("__AC5__", escapeHtml(ac5));
        tokenValues.put("__AC6__", escapeHtml(ac6));
        tokenValues.put("__AC7__", escapeHtml(ac7));
        // Cancel is offered only when the caller allowed it and a licence is already active, so a
        // first activation cannot be dismissed; __CANCEL_JAVASCRIPT__ follows the same test.
        tokenValues.put("__DISPLAY_CANCEL__", ((canCancel && getLicenseActivated()) ? "true" : "false"));
        tokenValues.put("__CANCEL_JAVASCRIPT__", ((canCancel && getLicenseActivated()) ? "try { window.close(); } catch (e) {}" : ""));
        tokenValues.put("__CANCEL__", Boolean.toString(canCancel));
        tokenValues.put("__ACCEPTED_EULA__", (acceptedEULA ? "true" : "false"));
        if (RequestUtilities.isPostback(request)) {
            respondWithTemplate(ACTIVATION_PROGRESS_TEMPLATE, request, response, tokenValues);
        } else {
            respondWithTemplate(ACTIVATION_CODE_TEMPLATE, request, response, tokenValues);
        }
    }

    /**
     * Activates the seven code parts posted from the progress page. The parts are joined in order
     * and checked for format only; a bad format leads to the failure page. A well-formed code is
     * either applied to the matching stored activation code or added as a new one, then the
     * manager globals are reloaded and the success page shows the new licence details.
     */
    private void processActivatingScreenRequest(HttpServletRequest request, HttpServletResponse response,
                                                FilterChain chain, ClientSession clientSession) throws IOException, ServletException {
        String ac1 = RequestUtilities.getParameterAsString(request, "ac1");
        String ac2 = RequestUtilities.getParameterAsString(request, "ac2");
        String ac3 = RequestUtilities.getParameterAsString(request, "ac3");
        String ac4 = RequestUtilities.getParameterAsString(request, "ac4");
        String ac5 = RequestUtilities.getParameterAsString(request, "ac5");
        String ac6 = RequestUtilities.getParameterAsString(request, "ac6");
        String ac7 = RequestUtilities.getParameterAsString(request, "ac7");
        boolean canCancel = RequestUtilities.getParameterAsBoolean(request, "canCancel");
        boolean acceptedEULA = RequestUtilities.getParameterAsBoolean(request, "acceptedEULA");
        StringBuffer acBuf = new StringBuffer();
        acBuf.append(ac1);
        acBuf.append(ac2);
        acBuf.append(ac3);
        acBuf.append(ac4);
        acBuf.append(ac5);
        acBuf.append(ac6);
        acBuf.append(ac7);
        ResourceManager rm = Globals.getOurDefaultRM();

        // Attempt to license the installation, CHECK FORMAT ONLY
        if (!PluginLicenseUtilities.checkActivationCodeFormat(acBuf.toString())) {
            HashMap<String, String> tokenValues = getDefaultTokenValuesMap(clientSession);
            // The back link uses AC-1 to AC-7, the names the ActivationCode screen reads, while
            // this screen reads ac1 to ac7. Each part is URL-encoded, so a part "AB CD" appears as
            // AC-1=AB+CD, and both flags are carried along so the form reopens in the same mode.
            tokenValues.put("__BACK_URL__", "ActivationCode.screen" + "?AC-1=" + encodeParameter(ac1) + "&AC-2=" + encodeParameter(ac2) + "&AC-3=" + encodeParameter(ac3) + "&AC-4=" + encodeParameter(ac4) + "&AC-5=" + encodeParameter(ac5) + "&AC-6=" + encodeParameter(ac6) + "&AC-7=" + encodeParameter(ac7) + "&canCancel=" + Boolean.toString(canCancel) + "&acceptedEULA=" + Boolean.toString(acceptedEULA));
            tokenValues.put("__ERROR1__", rm.getString("activationFailure.activationFailed"));
            tokenValues.put("__ERROR2__", rm.getString("activationFailure.badCode"));
            tokenValues.put("__DISPLAY_CANCEL__", ((canCancel && getLicenseActivated()) ? "true" : "false"));
            tokenValues.put("__CANCEL_JAVASCRIPT__", ((canCancel && getLicenseActivated()) ? "try { window.close(); } catch (e) {}" : ""));
            respondWithTemplate(ACTIVATION_FAILURE_TEMPLATE, request, response, tokenValues);
        } else {
            // Taken before activation, so it records whether a code existed before this request;
            // it later decides whether the bundled security update is imported.
            boolean oldLicenseExists = false;

            if (PluginLicenseUtilities.getActivationCode() != null) {
                oldLicenseExists = true;
            }
            try {
                // Sync the OfficeScan PR and proxy settings before activating
                PluginLicenseUtilities.syncOSCEPrSetting();
                PluginLicenseUtilities.syncOSCEProxySetting();

                // Check if activation code exist
                ActivationCode existAC = PluginLicenseUtilities.isACCodeExist(acBuf.toString());
                // A code not yet stored is added with product code "EI", trying the three
                // application codes in list order and stopping at the first that addCustomACCode
                // accepts without throwing. If "3B" throws and "3S" succeeds, "ON" is never tried.
                // If all three throw, the error page is written and the method returns before any
                // later step.
                if (existAC == null) {
                    String productCode = "EI";
                    List<String> applicationNames = new ArrayList<String>();
                    applicationNames.add("3B");
                    applicationNames.add("3S");
                    applicationNames.add("ON");
                    boolean isAccepted = false;
                    for (String appName : applicationNames) {
                        try {
                            LicenseUtilities.addCustomACCode(LicenseUtilities.Module.NET, productCode, appName, acBuf.toString(), true);
                            isAccepted = true;
                            break;
                        } catch (Exception e) {
                            // Try the next application code
                        }
                    }
                    if (!isAccepted) {
                        respondWithError(request, response, "all.error.errorOnActivation");
                        return;
                    }
                    // The update time is stored as epoch milliseconds, the format
                    // processPluginConfigurationScreenRequest parses back with Long.valueOf.
                    Globals.getContext().setDatabaseProperty("licenseUpdate.lastTimeLicenseUpdated",
                            String.valueOf(new Date().getTime()));
                } else {
                    // A code already on record is refreshed and saved instead of added, and module
                    // status and alerts are then recalculated; the update time is not rewritten on
                    // this path.
                    LicenseUtilities.updateLicense(existAC, true);
                    existAC.save();
                    // Recalculate modulestatus etc
                    ModuleUtilities.recalculateModuleStatus();
                    Alerts.poke();
                }
                // Runs after either path, so later reads of ManagerGlobals in this request, such
                // as the licence passed to SecurityUpdateApplier below, see the new licence.
                Core.reloadManagerGlobals();

            } catch (Exception e) {
                log.error("ActivationCode screen - LicenseUtilities.activate for new activation code threw an exception", e);
                respondWithError(request, response, "all.error.errorOnActivation");
                return;
            }

            // Get the data for the available license
            PR.ActivationCode activationDataOutForNewLicense = new PR.ActivationCode();
            try {
                // A failure of PR.decomposeActivationCode gives the error page, although the
                // licence has already been stored above.
                PR.decomposeActivationCode(acBuf.toString(), activationDataOutForNewLicense);
            } catch (Exception e) {
                log.error("ActivationCode screen - PR.decomposeActivationCode for new activation code threw an exception", e);
                respondWithError(request, response, "all.error.errorOnActivation");
                return;
            }
            // Read from the database property after activation; only a non-empty value produces
            // the LICENSE_CHANGED event further down.
            String currentActivationCode = Globals.getContext().getDatabaseProperty("licenseActivationCode");
            String oldActivationCodeString = null;
            if (currentActivationCode != null && currentActivationCode.length() > 0) {
                oldActivationCodeString = PR.formatActivationCode(currentActivationCode);
            }
            String newActivationCodeString = PR.formatActivationCode(acBuf.toString());
            // Version type 1 selects the full-version text, and every other value selects the
            // trial text.
            String versionString = (PluginLicenseUtilities.getActivationCode().getVersionType() == 1) ?
                    rm.getString("all.license.version.full") :
                    rm.getString("all.license.version.trial");
            String status = PluginLicenseUtilities.getLicenseStatus(rm);

            //Importing initial Security Update if license is licensed for the first time
            if (!oldLicenseExists) {
                // Runs only when no activation code existed before this request. The bundled
                // update is decrypted, applied, stored under its own version string plus ".3bsu"
                // with the product's major version, and the detection engines are refreshed. Any
                // exception is logged, and activation still reports success.
                try {
                    if (log.isDebugEnabled()) {
                        log.debug("Do not have old license. Starting to import: Security_Update.3bsu");
                    }
                    // The path is the plugin's folder from Globals.getOurPath plus the file name,
                    // so the file is read from disk beside the plugin, not from the jar.
                    File f = new File(Globals.getOurPath().getAbsolutePath() + File.separator + "Security_Update.3bsu");
                    byte[] bytes = FileUtilities.getFileContents(f);
                    if (log.isDebugEnabled()) {
                        log.debug("Decrypt: Security_Update.3bsu");
                    }
                    Document decrypted = SecurityUpdateUtilities.decryptVSU(bytes);
                    if (log.isDebugEnabled()) {
                        log.debug("Apply the Security Update...");
                    }
                    SecurityUpdateApplier.apply(decrypted, true, false, true, null, null, ManagerGlobals.getDefaultRM(), ManagerGlobals.getLicense());
                    String version = SecurityUpdateUtilities.getVersionString(decrypted);
                    Date available = SecurityUpdateUtilities.getAvailable(decrypted);
                    String filename = version + ".3bsu";
                    final Version currentVersion = new Version(Version.productVersionString());
                    if (log.isDebugEnabled()) {
                        log.debug("Store the Security Update...");
                    }
                    SecurityUpdateUtilities.storeVulnerabilityShieldUpdate(filename, bytes, version, currentVersion.getMajorVersion(), available, true, true);
                    if (log.isDebugEnabled()) {
                        log.debug("Starting to refresh DetectionEnginFactory");
                    }

                    DetectionEngineFactory.refresh(true);
                    if (log.isDebugEnabled()) {
                        log.debug("Import Finish: Security_Update.3bsu");
                    }
                } catch (Exception e) {
                    log.error("Error importing Security_Update.3bsu", e);
                }
            }

            if (oldActivationCodeString != null) {
                SystemEventPeer.saveEventLogOnException(SystemEvent.Type.LICENSE_CHANGED, "all.systemEvents.descriptions.licenseChangedFromTo", new Object[]{oldActivationCodeString, newActivationCodeString});
            }

            HashMap<String, String> tokenValues = getDefaultTokenValuesMap(clientSession);
            tokenValues.put("__ACTIVATION_CODE__", PR.formatActivationCode(acBuf.toString()));
            tokenValues.put("__LANGUAGE_CODE__", rm.getString("all.license.languageCode"));
            tokenValues.put("__STATUS__", status);
            tokenValues.put("__VERSION__", versionString);
            tokenValues.put("__SEATS__", String.valueOf(PluginLicenseUtilities.getPRLicenseInfo(acBuf.toString()).SeatsNumber));
            tokenValues.put("__EXPIRY__", String.valueOf(DateUtilities.getDatetimeWithSeconds(rm, PluginLicenseUtilities.getPRLicenseInfo(acBuf.toString()).ExpirationDate)));
            // Hide license seats number for Japanese edition 
            tokenValues.put("__SEATSSTYLE__", getSeatsStyle());
            tokenValues.put("__CANCEL__", Boolean.toString(canCancel));
            // With canCancel set the button reads OK, because the page was opened from an existing
            // licence; otherwise it reads Launch.
            tokenValues.put("__LAUNCH_BUTTON_TEXT__", canCancel ? rm.getString("all.button.ok") : rm.getString("all.button.launch"));
            String licenseString = rm.getString("all.license.type.standard");
            tokenValues.put("__LICENSE_TYPE__", licenseString);
            respondWithTemplate(ACTIVATION_SUCCESS_TEMPLATE, request, response, tokenValues);
        }
    }

    /**
     * Renders the licence page. On a postback with command UPDATEONLINE, it first runs an online
     * licence update for the current code. A zero result keeps the success text; any other result
     * is mapped by OnlineLicenseUpdate.getErrorResourceKey to an error text, and an exception uses
     * all.error.updateFailed.
     */
    private void processPluginConfigurationScreenRequest(HttpServletRequest request, HttpServletResponse response,
                                                         FilterChain chain, ClientSession clientSession)
            throws IOException, ServletException {
        boolean displayOnlineUpdateResult = false;
        ResourceManager rm = Globals.getOurDefaultRM();
        boolean onlineUpdateResult = true;
        String onlineUpdateResultText = rm.getString("pluginConfig.updateSuccessful");

        if (RequestUtilities.isPostback(request)) {
            if (RequestUtilities.getParameterAsString(request, "command").equals("UPDATEONLINE")) {
                displayOnlineUpdateResult = true;
                try {
                    int result = OnlineLicenseUpdate.doUpdate(PluginLicenseUtilities.getActivationCode());
                    if (result != 0) {
                        onlineUpdateResult = false;
                        onlineUpdateResultText = rm.getString(OnlineLicenseUpdate.getErrorResourceKey(result));
                    }
                } catch (Exception e) {
                    onlineUpdateResult = false;
                    log.error("An exception was thrown when attempting to perform an online license update.", e);
                    onlineUpdateResultText = rm.getString("all.error.updateFailed");
                }
            }
        }
        HashMap<String, String> tokenValues = getDefaultTokenValuesMap(clientSession);
        String statusImageSource = "images/idf_enable_status1.gif";
        String statusImageText = rm.getString("pluginConfig.status.activated");

        // STATUS
        String status = "";
        // VERSION
        String version = "";
        // SEATS
        String seats = "";
        // EXPIRY
        String expiry = "";
        // ACTIVATION CODE
        String activationCode = "";
        // Last Updated
        String lastUpdate = "";
        //License Type
        String licenseType = "";
        // An activated licence that is not past expiry keeps the enabled image. Not activated, or
        // past expiry, switches to the disabled image, with not-activated checked first.
        if (!PluginLicenseUtilities.isLicenseActivated()) {
            statusImageText = rm.getString("pluginConfig.status.notActivated");
            statusImageSource = "images/idf_disable_status1.gif";
        } else if (PluginLicenseUtilities.isPastExpiry()) {
            statusImageText = rm.getString("pluginConfig.status.activatedAndExpired");
            statusImageSource = "images/idf_disable_status1.gif";
        }
        status = PluginLicenseUtilities.getLicenseStatus(rm);
        // show the version
        version = (PluginLicenseUtilities.getActivationCode().getVersionType() == 1) ?
                rm.getString("all.license.version.full") :
                rm.getString("all.license.version.trial");

        // The link opens the upgrade instructions screen in a 600 by 480 window. The version text
        // is inserted into the page unescaped, so the resource text for it must be valid HTML.
        version += " - <a href=\"#\" onclick=\"windowOpen('LicenseUpgradeInstructions.screen', true, 600, 480, 'PR_Renewal_Help');\">" + rm.getString("all.license.viewUpgradeInstructions") + "</a>";

        // getPRLicenseInfo is null when the licence library refuses the profile; seats and expiry stay empty then.
        PR.LicenseInfo licenseInfo = PluginLicenseUtilities.getPRLicenseInfo();
        if (licenseInfo != null) {
            seats = String.valueOf(licenseInfo.SeatsNumber);
            expiry = DateUtilities.getDatetimeWithSeconds(rm, licenseInfo.ExpirationDate);
        }

        activationCode = PR.formatActivationCode(PluginLicenseUtilities.getActivationCode().getActivationCode());

        String lastRunTime = Globals.getContext().getDatabaseProperty("licenseUpdate.lastTimeLicenseUpdated");
        if (lastRunTime != null && lastRunTime.length() > 0) {
            // Parsed as epoch milliseconds, the format the Activating screen writes when it adds a
            // new code.
            long millis = Long.valueOf(lastRunTime);
            lastUpdate = DateUtilities.getDatetimeWithSeconds(rm, new Date(millis));
        }
        licenseType = rm.getString("all.license.type.standard");
        tokenValues.put("__STATUSIMAGE__", statusImageSource);
        tokenValues.put("__STATUSTEXT__", statusImageText);
        tokenValues.put("__LICENSE_UPDATE_INFO__", lastUpdate);
        tokenValues.put("__STATUS__", status);
        tokenValues.put("__VERSION__", version);
        // Hide license seats number for Japanese edition 
        tokenValues.put("__SEATSSTYLE__", getSeatsStyle());
        tokenValues.put("__SEATS__", seats);
        tokenValues.put("__EXPIRY__", expiry);
        tokenValues.put("__ACTIVATION_CODE__", activationCode);
        tokenValues.put("__LANGUAGE_CODE__", rm.getString("all.license.languageCode"));
        tokenValues.put("__LICENSE_TYPE__", licenseType);

        // The result icons are requested from the images folder and so pass through this filter's
        // imagesToReplace lookup, which serves the plugin's copies when the jar has them.
        if (displayOnlineUpdateResult) {
            if (onlineUpdateResult) {
                tokenValues.put("__ONLINE_UPDATE_RESULT__", "<img src=\"images/idf_icon_status_enabled.gif\">" + onlineUpdateResultText);
            } else {
                tokenValues.put("__ONLINE_UPDATE_RESULT__", "<img src=\"images/idf_icon_status_disabled.gif\">" + onlineUpdateResultText);
            }
        } else {
            tokenValues.put("__ONLINE_UPDATE_RESULT__", "");
        }
        respondWithTemplate(PLUG_IN_CONFIGURATION_TEMPLATE, request, response, tokenValues);
    }

    /**
     * Runs at most one postback command (DOWNLOADSECURITYUPDATES, DOWNLOADCLIENTPLUGINS or
     * DEPLOYCLIENTPLUGINS) and then renders the update page. The page shows the last check times,
     * the installed security update, the latest driver versions for both architectures and how
     * many managed clients are current, each falling back to the all.unknown text.
     */
    private void processSecurityUpdatesScreenRequest(HttpServletRequest request, HttpServletResponse response,
                                                     FilterChain chain, ClientSession clientSession)
            throws IOException, ServletException {
        boolean displaySecurityUpdateResult = false;
        boolean displayClientPluginResult = false;
        String securityUpdateResultHTML = "";
        String clientPluginResultHTML = "";
        boolean disableDownloadButtons = false;
        boolean disableDeployClientPluginButton = false;
        ResourceManager rm = Globals.getOurDefaultRM();

        // Any Throwable from the expiry check disables the download buttons just as an expired
        // licence would, but shows the download-failed text instead.
        try {
            // If the license has expired, the buttons need to be disabled.
            if (PluginLicenseUtilities.isPastExpiryAndGrace()) {
                disableDownloadButtons = true;
                displaySecurityUpdateResult = true;
                securityUpdateResultHTML = "<img src=\"images/idf_icon_status_disabled.gif\">" + rm.getString("pluginConfig.downloadDisabled");
            }
        } catch (Throwable th) {
            log.error("Exception was thrown when checking if the license was expired", th);
            disableDownloadButtons = true;
            displaySecurityUpdateResult = true;
            securityUpdateResultHTML = "<img src=\"images/idf_icon_status_disabled.gif\">" + rm.getString("pluginConfig.downloadFailed");
        }

        if (RequestUtilities.isPostback(request)) {
            if (RequestUtilities.getParameterAsString(request, "command").equals("DOWNLOADSECURITYUPDATES")) {
                // Download requested security updates.
                try {
                    // A download result replaces the expiry message set above, because both use
                    // securityUpdateResultHTML, while the buttons stay disabled. A null ID means
                    // nothing new was fetched; otherwise the ID is put into an applySecurityUpdate
                    // link.
                    displaySecurityUpdateResult = true;
                    Integer newSecurityUpdateID = OnlineSecurityUpdateUtilities.downloadNow(false, false);
                    if (newSecurityUpdateID == null) {
                        securityUpdateResultHTML = "<img src=\"images/idf_icon_status_enabled.gif\">" + rm.getString("securityUpdates.latestAlreadyDownloaded");
                    } else {
                        securityUpdateResultHTML = "<img src=\"images/idf_icon_status_enabled.gif\">" +
                                rm.getString("securityUpdates.newSecurityUpdateDownloaded.preLink") + " " +
                                "<a href=\"#\" onClick=\"applySecurityUpdate(" + newSecurityUpdateID + ");\">" +
                                rm.getString("securityUpdates.newSecurityUpdateDownloaded.LinkText") + "</a>" + " " +
                                rm.getString("securityUpdates.newSecurityUpdateDownloaded.postLink");
                    }
                } catch (Exception e) {
                    securityUpdateResultHTML = "<img src=\"images/idf_icon_status_disabled.gif\">" + rm.getString("pluginConfig.downloadFailed");
                    log.error("An exception was thrown when attempting to download security updates.", e);
                }
            } else if (RequestUtilities.getParameterAsString(request, "command").equals("DOWNLOADCLIENTPLUGINS")) {
                // Download requested client plugins.
                try {
                    displayClientPluginResult = true;
                    if (!ClientPluginDownloadUtilities.downloadNow()) {
                        clientPluginResultHTML = "<img src=\"images/idf_icon_status_enabled.gif\">" + rm.getString("updates.plugin.latestAlreadyDownloaded");
                    } else {
                        clientPluginResultHTML = "<img src=\"images/idf_icon_status_enabled.gif\">" +
                                rm.getString("updates.plugin.clientPluginDownloaded");
                    }
                } catch (Exception e) {
                    clientPluginResultHTML = "<img src=\"images/idf_icon_status_disabled.gif\">" + rm.getString("pluginConfig.downloadFailed");
                    log.error("An exception was thrown when attempting to download client plugins.", e);
                }
            } else if (RequestUtilities.getParameterAsString(request, "command").equals("DEPLOYCLIENTPLUGINS")) {
                // Deploy requested client plugins.
                try {
                    // Targets the hosts returned by getNonCurrentHostIDs under the current
                    // session; a failure is only logged, and nothing about it appears on the page.
                    Command hostDeployAgentCommand = new HostDeployAgentSoftwareCommand(ClientPluginDownloadUtilities.getNonCurrentHostIDs(), clientSession);
                    hostDeployAgentCommand.execute();
                } catch (Exception e) {
                    log.error("An exception was thrown when attempting to deploy client plugins.", e);
                }
            }
        }

        String lastSecurityUpdateCheckProperty = Globals.getContext().getDatabaseProperty("securityUpdate.lastTimeCheckedForSecurityUpdate");
        String updateCheckDate = "";

        if (lastSecurityUpdateCheckProperty != null && lastSecurityUpdateCheckProperty.length() > 0) {
            long millis = Long.valueOf(lastSecurityUpdateCheckProperty);
            updateCheckDate = DateUtilities.getDatetimeWithSeconds(rm, new Date(millis));
        } else {
            updateCheckDate = rm.getString("all.unknown");
        }

        String installedVSUVersion = rm.getString("all.unknown");
        try {
            String installedVSUDateString = Settings.loadSystemSetting(SystemSettingHidden.installedVSUDate).getValueAsString();
            Date installedVSUDate = null;
            // An empty stored date leaves installedVSUDate null, so the text stays at all.unknown;
            // otherwise the version and its date are shown together as "version (date)".
            if (installedVSUDateString.length() > 0) {
                installedVSUDate = new Date(Long.parseLong(installedVSUDateString));
            }
            if (installedVSUDate != null) {
                installedVSUVersion = Settings.loadSystemSetting(SystemSettingHidden.installedVSUVersion).getValueAsString() + " (" + DateUtilities.getDate(rm, installedVSUDate) + ")";
            }
        } catch (SQLException e) {
            log.error("A SQL Exception was thrown when attempting to load system settings.", e);
        }

        HashMap<String, String> tokenValues = getDefaultTokenValuesMap(clientSession);
        tokenValues.put("__SECURITYUPDATE_INFO__", updateCheckDate);
        tokenValues.put("__SECURITYUPDATE_CURRENT_APPLIED__", installedVSUVersion);
        tokenValues.put("__SECURITYUPDATE_RESULT__", (displaySecurityUpdateResult ? securityUpdateResultHTML : ""));
        tokenValues.put("__SECURITYUPDATE_DISABLE_BUTTON__", (disableDownloadButtons ? " disabled=\"true\" " : ""));

        String lastClientPluginCheckProperty = Globals.getContext().getDatabaseProperty("clientPlugin.lastTimeCheckedForClientPlugin");
        String clientPluginCheckDate = "";

        if (lastClientPluginCheckProperty != null && lastClientPluginCheckProperty.length() > 0) {
            long millis = Long.valueOf(lastClientPluginCheckProperty);
            clientPluginCheckDate = DateUtilities.getDatetimeWithSeconds(rm, new Date(millis));
        } else {
            clientPluginCheckDate = rm.getString("all.unknown");
        }

        String latest32BitDriverVersion = rm.getString("all.unknown");
        String latest64BitDriverVersion = rm.getString("all.unknown");
        try {
            String latest32BitDriverVersionProperty = Globals.getContext().getDatabaseProperty("clientPlugin.last32Version");
            if (latest32BitDriverVersionProperty != null && latest32BitDriverVersionProperty.length() > 0) {
                latest32BitDriverVersion = latest32BitDriverVersionProperty;
            }
            String latest64BitDriverVersionProperty = Globals.getContext().getDatabaseProperty("clientPlugin.last64Version");
            if (latest64BitDriverVersionProperty != null && latest64BitDriverVersionProperty.length() > 0) {
                latest64BitDriverVersion = latest64BitDriverVersionProperty;
            }
        } catch (Exception e) {
            log.error("An exception was thrown when attempting to parse installed client plugin version.", e);
        }

        String clientPluginDeploymentString = rm.getString("all.unknown");
        try {
            int numManagedClients = ClientPluginDownloadUtilities.getNumberManagedClientPlugins();
            // The current-client count is 0 whenever either driver version still holds the
            // all.unknown text, so the lookup runs only when both versions are known.
            int numCurrentClients = rm.getString("all.unknown").equals(latest32BitDriverVersion) ||
                    rm.getString("all.unknown").equals(latest64BitDriverVersion) ? 0 :
                    ClientPluginDownloadUtilities.getCurrentManagedClientPlugins(latest32BitDriverVersion, latest64BitDriverVersion);
            clientPluginDeploymentString = rm.format("updates.plugin.clientPluginDeploymentString", new Object[]
                    {numCurrentClients, numManagedClients});
            // The deploy button is disabled when every managed client is current, including when
            // there are none (0 >= 0), or when a deployment is already running. If anything above
            // throws, the flag stays false and the deployment text stays all.unknown.
            disableDeployClientPluginButton = numCurrentClients >= numManagedClients ||
                    ClientPluginDownloadUtilities.anyClientPluginsDeploying() ? true : false;
        } catch (Exception e) {
            log.error("An exception was thrown when attempting to determine deployment characterisitcs.", e);
        }

        tokenValues.put("__CLIENTPLUGIN_INFO__", clientPluginCheckDate);
        tokenValues.put("__CLIENTPLUGIN_32BITDRIVERVERSION__", latest32BitDriverVersion);
        tokenValues.put("__CLIENTPLUGIN_64BITDRIVERVERSION__", latest64BitDriverVersion);
        tokenValues.put("__CLIENTPLUGIN_RESULT__", (displayClientPluginResult ? clientPluginResultHTML : ""));
        // The client plugin download button shares disableDownloadButtons with the security update
        // button, so an expired licence disables both.
        tokenValues.put("__CLIENTPLUGIN_DISABLE_BUTTON__", (disableDownloadButtons ? " disabled=\"true\" " : ""));
        tokenValues.put("__CLIENTPLUGIN_DEPLOYMENT__", clientPluginDeploymentString);
        tokenValues.put("__CLIENTPLUGIN_DISABLE_DEPLOY_BUTTON__", (disableDeployClientPluginButton ?
                " disabled=\"true\" " : ""));

        respondWithTemplate(SECURITY_UPDATES_TEMPLATE, request, response, tokenValues);
    }

    /**
     * Buffers the downstream event viewer page and strips the links to the administrator and role
     * property screens while keeping their text.
     */
    private void processEventViewerScreenRequest(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
        log.debug("Processing an EventViewer.screen request...");
        setResponseHeadersForScreenOverrides(response);
        PrintWriter out = response.getWriter();
        String s = bufferResponse(request, response, chain);

        int closeAnchorTagIndex, startOpenAnchorTagIndex, endOpenAnchorTagIndex;
        String beforeOpenAnchorTag, afterCloseAnchorTag, anchorTag, innerTagText;
        int index = 0;
        try {
            // Links to the administrator and role property screens are removed, and their text is
            // kept. If a "<a " has no ">" or "</a>", indexOf returns -1 and substring throws. That
            // is caught below, and the page is written as far as it was rewritten.
            while (s.indexOf("<a ", index) > -1) //Keep looking while anchor tags remain
            {
                // Find the Index of the opening anchor tag in the string.
                startOpenAnchorTagIndex = s.indexOf("<a ", index);
                // Find the Index of the closing bracket of the opening anchor tag.
                endOpenAnchorTagIndex = s.indexOf(">", startOpenAnchorTagIndex);
                // Get the anchor tag for the current index.
                anchorTag = s.substring(startOpenAnchorTagIndex, endOpenAnchorTagIndex + 1);

                // Find the Index of the closing anchor tag.
                closeAnchorTagIndex = s.indexOf("</a>", endOpenAnchorTagIndex + 1);
                // Get the inner text of the anchor tag.
                innerTagText = s.substring(endOpenAnchorTagIndex + 1, closeAnchorTagIndex);

                log.debug("Found an anchor tag:"
                        + "\n\tIndex of '<a' = " + startOpenAnchorTagIndex
                        + "\n\tIndex of '>' = " + endOpenAnchorTagIndex
                        + "\n\tAnchor Tag = '" + anchorTag
                        + "'\n\tInner Text = " + innerTagText);


                // If the anchor tag links to administrator or role properties, remove it.
                if (anchorTag.contains("AdministratorProperties.screen?") || anchorTag.contains("AdministratorRoleProperties.screen?")) {
                    beforeOpenAnchorTag = s.substring(0, startOpenAnchorTagIndex);
                    afterCloseAnchorTag = s.substring(closeAnchorTagIndex + "</a>".length());
                    log.debug("Removed link: " + anchorTag);
                    s = beforeOpenAnchorTag + innerTagText + afterCloseAnchorTag;
                    // Scanning resumes right after the kept text. For 'x<a
                    // href="AdministratorProperties.screen?id=1">bob</a>y', s becomes "xboby" and
                    // index becomes 4, just past "bob".
                    index = beforeOpenAnchorTag.length() + innerTagText.length();
                } else // anchor not removed, move onto next anchor tag.
                {
                    // For a kept link, the next search starts at its "</a>", which can never match
                    // "<a ", so the loop moves past this link.
                    index = closeAnchorTagIndex;
                }
            }
        } catch (IndexOutOfBoundsException e) {
            log.error("Encountered malformed HTML when processing EventViewer.screen", e);
        }
        out.write(s);
    }

    /**
     * Buffers the downstream properties page and replaces one fixed vendor name with another
     * everywhere in it; the search text is read as a regular expression and contains no special
     * characters.
     */
    private void processPayloadFilter2PropertiesScreenRequest(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        log.debug("Processing an PayloadFilter2Properties.screen request...");
        setResponseHeadersForScreenOverrides(response);
        PrintWriter out = response.getWriter();
        String s = bufferResponse(request, response, chain);
        s = s.replaceAll("Acme Labs", "Globex Security");
        out.write(s);
    }

    /**
     * Renders the EULA error template with a continue link to Licenses.screen, the licence page
     * handled by processPluginConfigurationScreenRequest.
     */
    private void processEulaErrorScreenRequest(HttpServletRequest request, HttpServletResponse response,
                                               FilterChain chain, ClientSession clientSession) throws IOException, ServletException {
        HashMap<String, String> tokenValues = getDefaultTokenValuesMap(clientSession);
        tokenValues.put("__CONTINUE_URL__", "Licenses.screen");
        respondWithTemplate(EULA_ERROR_TEMPLATE, request, response, tokenValues);
    }

    /**
     * Renders the instructions template with only the default tokens; the link in the licence
     * page's version text opens this screen.
     */
    private void processLicenseUpgradeInstructionScreenRequest(HttpServletRequest request, HttpServletResponse response,
                                                               FilterChain chain, ClientSession clientSession) throws IOException, ServletException {
        HashMap<String, String> tokenValues = getDefaultTokenValuesMap(clientSession);
        respondWithTemplate(LICENSE_UPGRADE_INSTRUCTIONS_TEMPLATE, request, response, tokenValues);
    }

    /**
     * Checks the manager session for a screen request and, for sessions recorded in sessionMap,
     * the linked session as well. On any failure it writes an error page and throws
     * SecurityException, so the caller must not write anything more. For user-driven requests it
     * also copies the cookies supplied by SrvSDK onto the response.
     */
    private ClientSession security(HttpServletRequest request,
                                   HttpServletResponse response, String uri)
            throws SecurityException, ServletException, IOException {

        LimitedHttpServletRequest lr = new LimitedHttpServletRequest(request);

        // The screen name is the last segment without its extension: "/app/Licenses.screen" gives
        // "Licenses".
        String screenName = uri.substring(uri.lastIndexOf("/") + 1, uri.lastIndexOf("."));
        boolean userDriven = ScreenServlet.userDriven(lr, screenName);

        ClientSession clientSession = null;
        try {
            // userDriven goes into the session lookup, and further down it also decides whether
            // the linked session is kept alive and whether its cookies are fetched.
            clientSession = Security.getClientSession(lr, response, userDriven, AccessType.GUI);
        } catch (CookieNotFoundException ex) {
            // Each failure writes its own page first and then rethrows as SecurityException, so
            // doFilter's catch ends the request without writing a second response.
            respondWithError(request, response, "transfer.exception");
            log.debug("Session cookie not found: ", ex);
            throw new SecurityException("Cookie not found");
        } catch (TimeoutException ex) {
            respondWithError(request, response, "transfer.timeout");
            log.debug("Session timedout: ", ex);
            throw new SecurityException("Session timedout");
        } catch (Exception ex) {
            respondWithError(request, response, "transfer.exception");
            log.error("Session security exception: ", ex);
            throw new SecurityException("General Exception");
        }

        String sID = clientSession.getSID();

        // Test to see if the OfficeScan session is still valid.
        if (sID != null && sessionMap.containsKey(sID)) {
            SessionInfo sInfo = sessionMap.get(sID);
            String szSessionID = sInfo.getSessionID();
            String szSessionKey = sInfo.getSessionKey();
            boolean bKeepSessionAlive = userDriven; //true if userDriven, else is false and session expires

            log.debug("Checking Session Status szSessionID=" + szSessionID + ", bKeepSessionAlive=" + bKeepSessionAlive);

            int r = 0;
            boolean invalidSession = false;
            try {
                // A return code of 1 ends the request with transfer.invalid and 0 continues. Any
                // other code, or a Throwable, is logged, and the request continues with only the
                // manager session check.
                r = SrvSDK.hasLoginSessionExpired(szSessionID, szSessionKey, bKeepSessionAlive);
                log.debug("Return code: " + r);
                if (r == 1) {
                    log.warn("The OfficeScan session associated with this IDF session has expired. This session is no longer valid.");
                    invalidSession = true;
                } else if (r == 0) {
                    log.debug("The session is still active according to OfficeScan, we can continue as per normal.");
                } else {
                    log.warn("Call to AoSSrv_HasLoginSessionExpired returned an error code: " + r + ", we will continue with the standard session integration");
                }
            } catch (Throwable t) {
                log.warn("Call to AoSSrv_HasLoginSessionExpired, we will continue with the standard session integration", t);
            }

            if (invalidSession) {
                respondWithError(request, response, "transfer.invalid");
                throw new SecurityException();
            }
        }

        // If the user is requesting a page, then it is worth trying to get the new headers from OSCE
        // to keep the OfficeScan session alive
        if (userDriven) {
            try {
                // The start time is only taken in debug mode, because it is only used by the debug
                // timing message below.
                long startTime = 0L;
                if (log.isDebugEnabled()) {
                    startTime = System.currentTimeMillis();
                }
                // Headers arrive as CRLF-separated lines. "Set-Cookie: sid=abc;path=/x" splits on
                // ":" into exactly two parts. Its first cookie part " sid=abc" gives name "sid"
                // and value "abc" after trimming, and "path=/x" sets the path. A line whose value
                // holds another colon splits into more than two parts and is logged as unparsable.
                String headers = SrvSDK.getHTTPCookies();
                if (headers != null) {
                    if (log.isDebugEnabled()) {
                        log.debug("Received session headers from the SDK");
                    }
                    String[] headerLines = headers.split("\\r\\n");
                    for (String headerLine : headerLines) {
                        if (headerLine.length() > 0) {
                            String[] headerParts = headerLine.split(":");
                            if (headerParts.length == 2) {
                                if (headerParts[0].equals("Set-Cookie")) {
                                    String[] cookieParts = headerParts[1].split(";");
                                    if (cookieParts[0].contains("=")) {
                                        String[] nameValuePair = cookieParts[0].split("=");
                                        String cookieName = nameValuePair[0].trim();
                                        String cookieValue = nameValuePair[1].trim();
                                        Cookie cookie = new Cookie(cookieName, cookieValue);
                                        // Only the attribute directly after the first semicolon is
                                        // read, and only when it starts exactly with "path="; all
                                        // other cookie attributes are dropped.
                                        if (cookieParts.length > 1 && cookieParts[1].startsWith("path=")) {
                                            cookie.setPath(cookieParts[1].substring("path=".length()));
                                        }
                                        log.debug("Setting Cookie: " + cookieName);
                                        response.addCookie(cookie);
                                    }
                                } else {
                                    log.warn("Unexpected header: " + headerLine);
                                }
                            } else {
                                log.warn("Unable to parse header: " + headerLine);
                            }
                        }
                    }
                    if (log.isDebugEnabled()) {
                        log.debug("Pulled and parsed OSCE session header in: " + (System.currentTimeMillis() - startTime) + "ms");
                    }
                } else {
                    log.warn("Unable to get OSCE session headers from the SDK");
                }
            } catch (Throwable t) {
                log.error("Failed to get/set session headers", t);
            }
        }
        //User will need this reference in the implementing page.
        return clientSession;
    }

    /**
     * Reached from the continue form of the user message page. A postback stores the inverse of
     * doNotDisplay as the display property, so ticking it writes "false" and later Application
     * screen requests skip the message. The redirect target must pass isRelativeUrl; anything else
     * gives an error page, after the property has already been saved.
     */
    private void processUserMessageScreenRequest(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        if (RequestUtilities.isPostback(request)) {
            String continueURL = RequestUtilities.getParameterAsString(request, "continueURL");
            boolean doNotDisplay = RequestUtilities.getParameterAsBoolean(request, "doNotDisplay");
            // set the system property to whatever they selected.
            Globals.getContext().setDatabaseProperty(PROPERTY_USER_MESSAGE_ENABLED, String.valueOf(!doNotDisplay));
            if (isRelativeUrl(continueURL)) {
                response.sendRedirect(continueURL);
            } else {
                log.warn("Rejected continue URL for user message screen");
                respondWithError(request, response, "transfer.exception");
            }
        } else {
            // They tried to launch the user message without having redirected to it first.
            respondWithError(request, response, "transfer.accessFromPluginManager");
        }
    }


    /**
     * setHeader replaces an earlier value with the same name, so the response carries
     * Cache-Control: no-store rather than the no-cache value set first; Expires 0 is sent as a
     * date header at the epoch.
     */
    public void setResponseHeadersForScreenOverrides(HttpServletResponse response) {
        response.setContentType("text/html; charset=UTF-8");
        response.setCharacterEncoding("UTF-8");
        response.setHeader("Cache-Control", "no-cache,must-revalidate");
        response.setHeader("Pragma", "no-cache");
        response.setHeader("Cache-Control", "no-store");
        response.setDateHeader("max-age", 0);
        response.setDateHeader("Expires", 0);
    }


    /**
     * For tracking OfficeScan session integration.
     */
    private Map<String, SessionInfo> sessionMap = new ConcurrentHashMap<String, SessionInfo>();

    /**
     * Links a manager sID to the session ID and key that security checks on later requests; a
     * second call for the same sID replaces the earlier pair. The backing map is a
     * ConcurrentHashMap, so calls here and reads in security can run on different request threads
     * at once.
     */
    public void setSessionInfo(String sID, String sessionID, String sessionKey) {
        sessionMap.put(sID, new SessionInfo(sessionID, sessionKey));
    }

    /**
     * Immutable pair of session ID and key kept per manager sID; security passes both to
     * SrvSDK.hasLoginSessionExpired.
     */
    public static class SessionInfo {
        private String sessionID;
        private String sessionKey;

        public SessionInfo(String sessionID, String sessionKey) {
            this.sessionID = sessionID;
            this.sessionKey = sessionKey;
        }

        public String getSessionID() {
            return sessionID;
        }

        public String getSessionKey() {
            return sessionKey;
        }
    }
    // Return the style setting to hide License seats in Japanese edition

    private String getSeatsStyle() {
        // Returns an inline style attribute for the __SEATSSTYLE__ token. getLanguage returns
        // lower-case codes, so the case-insensitive compare with "JA" matches "ja"; a null default
        // locale leaves the seats visible.
        Locale l = ManagerGlobals.getDefaultLocale();
        if (l != null && "JA".compareToIgnoreCase(l.getLanguage()) == 0) {
            return "style=\"display:none\"";
        } else {
            return "";
        }
    }
}

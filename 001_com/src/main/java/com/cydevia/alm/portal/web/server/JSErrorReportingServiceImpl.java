/*
 * Serves the browser's RPC calls for reporting client-side errors and sending user feedback. Each
 * call combines fields sent by the client with server-side data: version, version name, build id
 * and, in a cluster, this node's id. The sending paths validate the sender address, build an HTML
 * body and mail it through the announcer service's "smtp" channel; getErrorReport builds a
 * plain-text report without sending it. getErrorReportData tells the client whether sending is
 * possible. All methods share the static services and the two e-mail addresses, which are resolved
 * once when the class loads.
 */
package com.cydevia.alm.portal.web.server;

import com.cydevia.alm.ui.client.navigation.IJSErrorReportingService;
import com.cydevia.alm.ui.server.rpc.RPCServlet;
import com.cydevia.cluster.ClusterService;
import com.cydevia.cluster.info.ClusterNode;
import com.cydevia.core.boot.BootPlugin;
import com.cydevia.core.util.EscapeChars;
import com.cydevia.core.util.exceptions.UserFriendlyRuntimeException;
import com.cydevia.platform.announce.Announcement;
import com.cydevia.platform.announce.IAnnouncerService;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.internal.LicenseSecurityManager;
import com.cydevia.platform.internal.UserLicenseEnum;
import com.cydevia.portal.internal.server.navigation.InitDataProvider;
import com.cydevia.portal.internal.shared.navigation.InitData;
import com.cydevia.reina.web.shared.localization.Localization;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSErrorReportingServiceImpl extends RPCServlet implements IJSErrorReportingService {

	private static final long serialVersionUID = 8558644712146368444L;

	/**
	 * Both services are looked up once, during class initialization, and shared by every instance
	 * and by the static methods, so the platform must already be running when this class first
	 * loads.
	 */
	private static final IAnnouncerService announcerService = (IAnnouncerService) PlatformContext.getPlatform().lookupService(IAnnouncerService.class);
	private static final ClusterService clusterService = (ClusterService) PlatformContext.getPlatform().lookupService(ClusterService.class);
	/**
	 * Read once at class initialization, so changing the property later has no effect here; a null
	 * or blank value makes fillErrorReportData set allowSendErrorReport to false.
	 */
	private static final String reportEmail = System.getProperty("error.report.email");
	private static final String feedbackEmail = System.getProperty("feedback.email");

	/**
	 * Static so it can be called without a servlet instance; sendErrorReport delegates here. An
	 * invalid sender address is rejected before any server data is gathered, and any exception
	 * from sending is replaced by a localized user-friendly message.
	 */
	public static void sendErrorReportImpl(String message, String details, String time, String userMsg,
			String url, String browser, String productName, String userLicense,
			String senderEmail, String clientPermutation) {
		if (senderEmail != null && !senderEmail.matches("[a-zA-Z0-9._-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,4}")) {
			throw new UserFriendlyRuntimeException(Localization.getString("administration.errorReportion.message.invalidEmailAddress"));
		}
		String cydeviaVersion = InitDataProvider.getCydeviaVersion();
		String cydeviaVersionName = InitDataProvider.getCydeviaVersionName();
		String cydeviaProduct = productName != null ? productName : "";
		// Outside a cluster nodeLine is the empty string, so the report simply has no node entry.
		ClusterNode node = clusterService.isCluster() ? clusterService.info().getThisNode() : null;
		String nodeLine = node != null ? "<b>Node:</b> <span id=\"nodeId\">" + node.getFullId() + "</span><br/><br/>\r\n" : "";
		String buildID = InitDataProvider.getBuildId();

		String errorReportHtml = getErrorReportHtml(message, details, time, userMsg, url, browser, userLicense, clientPermutation, cydeviaVersion,
				cydeviaVersionName, cydeviaProduct, nodeLine, buildID);

		Announcement ann = new Announcement();
		ann.setContent(errorReportHtml);
		ann.setContentType("text/html");
		ann.setReceivers(new String[] { reportEmail });
		ann.setSender(senderEmail);
		// With product "X", version name "V", version "1.2" and build "345", the subject reads
		// "Error Report from X V (Build: 1.2.345)".
		ann.setSubject("Error Report from " + cydeviaProduct + " " + cydeviaVersionName + " (" + "Build" + ": " + cydeviaVersion + "."
				+ buildID + ")");
		try {
			announcerService.sendAnnouncement("smtp", ann);
		} catch (Exception e) {
			throw new UserFriendlyRuntimeException(
					Localization.getString("administration.errorReportion.message.sendingOfErrorReportFailed"));
		}
	}

	/**
	 * Gathers the same server-side values as sendErrorReportImpl but returns the plain-text form
	 * from the private overload and sends nothing.
	 */
	@Override
	public String getErrorReport(String message, String details, String time, String userMsg,
			String url, String browser, String productName, String userLicense,
			String clientPermutation) {
		String cydeviaVersion = InitDataProvider.getCydeviaVersion();
		String cydeviaVersionName = InitDataProvider.getCydeviaVersionName();
		String cydeviaProduct = productName != null ? productName : "";
		ClusterNode node = clusterService.isCluster() ? clusterService.info().getThisNode() : null;
		String nodeLine = node != null ? "<b>Node:</b> <span id=\"nodeId\">" + node.getFullId() + "</span><br/><br/>\r\n" : "";
		String buildID = InitDataProvider.getBuildId();
		return getErrorReport(message, details, time, userMsg, url, browser, userLicense, clientPermutation, cydeviaVersion, cydeviaVersionName,
				cydeviaProduct, nodeLine, buildID);
	}

	/**
	 * Client-supplied values go through forHTMLTag, and nullable ones become empty strings;
	 * version values, build id and the prebuilt nodeLine are inserted unescaped. Each value sits
	 * in a span with its own id.
	 */
	@NotNull
	private static String getErrorReportHtml(@NotNull String message, @NotNull String details, @NotNull String time,
			@Nullable String userMsg, @Nullable String url, @Nullable String browser, @Nullable String userLicense,
			@Nullable String clientPermutation, @NotNull String cydeviaVersion, @NotNull String cydeviaVersionName,
			@NotNull String cydeviaProduct, @NotNull String nodeLine, @NotNull String buildID) {
		String html = ("<html><body>");
		// The user message block is added only when present and comes before every other field.
		if (userMsg != null) {
			html += ("<b>User message:</b>" + "<br/><br/><span id=\"userMessage\">" + EscapeChars.forHTMLTag(userMsg) + "</span><br/><br/>\r\n");
		}
		html += ("<b>URL:</b> <span id=\"url\">" + (url != null ? EscapeChars.forHTMLTag(url) : "") + "</span><br/><br/>\r\n" + "<b>" + "Time" + ":</b> <span id=\"time\">"
                + EscapeChars.forHTMLTag(time) + "</span><br/><br/>\r\n" + nodeLine + "<b>" + "Browser" + ":</b> <span id=\"browser\">"
                + (browser != null ? EscapeChars.forHTMLTag(browser) : "") + "</span><br/><br/>\r\n" + "<b>" + "Client Permutation"
                + ":</b> <span id=\"permutation\">" + (clientPermutation != null ? EscapeChars.forHTMLTag(clientPermutation) : "") + "</span><br/><br/>\r\n" + "<b>"
                + "Product Name" + ":</b> <span id=\"productName\">" + EscapeChars.forHTMLTag(cydeviaProduct) + "</span><br/><br/>\r\n" + "<b>" + "Product Version"
                + ":</b> <span id=\"cydeviaVersion\">" + cydeviaVersionName + "</span> (" + "Build" + ": <span id=\"buildID\">"
                + cydeviaVersion + "." + buildID + "</span>)<br/><br/>\r\n" + "<b>" + "User's License" + ":</b> <span id=\"userLicense\">"
                + (userLicense != null ? EscapeChars.forHTMLTag(userLicense) : "") + "</span><br/><br/>\r\n" + "<b>" + "Error message"
                + ":</b> <span id=\"errorMessage\">" + EscapeChars.forHTMLTag(message) + "</span><br/><br/>\r\n" + "<b>" + "Details"
                + ":</b> <pre><span id=\"details\">" + EscapeChars.forHTMLTag(details) + "</span></pre>");
		html += ("</body></html>");
		return html;
	}

	/**
	 * Plain-text form with fields separated by blank lines; only message, details and userMsg pass
	 * through toDisableTags, while the other values are inserted as given.
	 */
	@NotNull
	private static String getErrorReport(@NotNull String message, @NotNull String details, @NotNull String time, @Nullable String userMsg,
			@Nullable String url, @Nullable String browser, @Nullable String userLicense, @Nullable String clientPermutation,
			@NotNull String cydeviaVersion, @NotNull String cydeviaVersionName, @NotNull String cydeviaProduct, @NotNull String nodeLine,
			@NotNull String buildID) {
		String report = ("URL: " + (url != null ? url : "") + "\n\n" + "Time: " + time + "\n\n" + nodeLine + "Browser: "
				+ (browser != null ? browser : "") + "\n\n" + "Client Permutation: " + (clientPermutation != null ? clientPermutation : "")
                + "\n\n" + "Product Name: " + cydeviaProduct + "\n\n" + "Product Version: " + cydeviaVersionName
                + " (Build: " + cydeviaVersion + '.' + buildID + ")" + "\n\n" + "User's License: "
                + (userLicense != null ? userLicense : "") + "\n\n" + "Error message: " + EscapeChars.toDisableTags(message) + "\n\n"
                + "Details: " + EscapeChars.toDisableTags(details));
		// Prepended after the rest is built so that, as in the HTML form, the user message comes
		// first.
		if (userMsg != null) {
			report = "User message:\n\n" + EscapeChars.toDisableTags(userMsg) + "\n\n" + report;
		}
		return report;
	}

	/**
	 * Fills the client's init data in place. hideErrorDialogs is true only when the JVM system
	 * property of that name is "true", ignoring case. allowSendErrorReport requires a non-blank
	 * report address: for example, "  " trims to empty and gives false.
	 */
	public static void fillErrorReportData(InitData data) {
		data.cydeviaVersion = InitDataProvider.getCydeviaVersion();
		data.cydeviaVersionName = InitDataProvider.getCydeviaVersionName();
		data.buildID = InitDataProvider.getBuildId();
		data.errorReportEmail = reportEmail;
		data.hideErrorDialogs = Boolean.getBoolean("hideErrorDialogs");
		UserLicenseEnum currentUserLicense = LicenseSecurityManager.getLicenseManager().getCurrentUserLicense();
		// Null when the license manager reports no license for the current user.
		data.userLicense = currentUserLicense != null ? currentUserLicense.getName() : null;
		data.allowSendErrorReport = reportEmail != null && !reportEmail.trim().isEmpty();
	}

	@Override
	public void sendErrorReport(String message, String details, String time, String userMsg, String url, String browser, String productName,
			String userLicense, String senderEmail, String clientPermutation) {
		sendErrorReportImpl(message, details, time, userMsg, url, browser, productName, userLicense, senderEmail, clientPermutation);
	}

	/**
	 * Creates a fresh InitData on each call and fills it through the shared static method.
	 */
	@Override
	public InitData getErrorReportData() {
		InitData data = new InitData();
		fillErrorReportData(data);
		return data;
	}

	/**
	 * Uses the same address check as error reports. The product name comes from BootPlugin, not
	 * from the client, and the message goes to the feedback address read at class load.
	 */
	@Override
	public void sendFeedback(String name, String email, String company, String text) {
		if (email != null && !email.matches("[a-zA-Z0-9._-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,4}")) {
			throw new UserFriendlyRuntimeException(Localization.getString("administration.errorReportion.message.invalidEmailAddress"));
		}
		String cydeviaVersion = InitDataProvider.getCydeviaVersion();
		String cydeviaVersionName = InitDataProvider.getCydeviaVersionName();
		String cydeviaProduct = BootPlugin.getCydeviaProductName();
		String buildID = InitDataProvider.getBuildId();

		String feedbackHtml = createFeedbackHtmlMessage(name, email, company, text, cydeviaVersion, cydeviaVersionName, cydeviaProduct, buildID);

		Announcement ann = new Announcement();
		ann.setContent(feedbackHtml);
		ann.setContentType("text/html");
		ann.setReceivers(new String[] { feedbackEmail });
		ann.setSender(email);
		ann.setSubject("Feedback Message from " + cydeviaProduct + " " + cydeviaVersionName);
		try {
			announcerService.sendAnnouncement("smtp", ann);
		} catch (Exception e) {
			throw new UserFriendlyRuntimeException(
					Localization.getString("administration.errorReportion.message.sendingOfFeedbackReportFailed"));
		}
	}

	/**
	 * Name, email, company and text are escaped with forHTMLTag; product name, version and build
	 * id are inserted as they are.
	 */
	@NotNull
	private String createFeedbackHtmlMessage(@NotNull String name, @Nullable String email, @NotNull String company, @NotNull String text, @NotNull String cydeviaVersion,
			@NotNull String cydeviaVersionName, @NotNull String cydeviaProduct, @NotNull String buildID) {
		return ("<html><body>" + "<b>Cydevia Feedback Message</b>" + "<br/><br/><b>Name:</b> <span id=\"userName\">"
                + EscapeChars.forHTMLTag(name) + "</span><br/><br/>\r\n" + "<b>" + "Email" + ":</b> <span id=\"time\">"
                + EscapeChars.forHTMLTag(email) + "</span><br/><br/>\r\n" + "<b>" + "Company" + "</b> <span id=\"company\">"
                + EscapeChars.forHTMLTag(company) + "</span><br/><br/>\r\n" + "<b>" + "Product Name"
                + ":</b> <span id=\"productName\">" + cydeviaProduct + "</span><br/><br/>\r\n" + "<b>" + "Product Version"
                + ":</b> <span id=\"cydeviaVersion\">" + cydeviaVersionName + "</span> (" + "Build" + ": <span id=\"buildID\">"
                + cydeviaVersion + "." + buildID + "</span>)<br/><br/>\r\n" + "<b>" + "Text"
                + ":</b><br/><br/><span id=\"userMessage\">" + EscapeChars.forHTMLTag(text) + "</span><br/><br/>\r\n" + "</body></html>");
	}

}

/*
 * Turns the product license and the current user license held by the license manager into display
 * strings for the licensing area of the portal. The strings cover the customer text, an optional
 * purchase link, a license label with the time left, an expiration warning and a tooltip.
 * Instances come only from getLicenseInfo, which returns null unless both licenses are present.
 * Every time-based method reads the clock again, so two calls can give different results.
 */
package com.cydevia.portal.internal.server.navigation;

import com.cydevia.core.boot.BootPlugin;
import com.cydevia.core.util.EscapeChars;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.internal.LicenseSecurityManager;
import com.cydevia.platform.internal.ProductLicense;
import com.cydevia.platform.internal.UserLicenseEnum;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LicenseInfo
{
    /**
     * Millisecond units, so they can be compared directly with differences of
     * System.currentTimeMillis().
     */
    private static final long MINUTE = 60 * 1000;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    /**
     * Warning window of 14 days (1,209,600,000 ms); an expiration warning appears once less than
     * this remains, and a time already past also counts.
     */
    private static final long ALMOST_EXPIRED_TIME    = 14 * DAY;
    
    @NotNull
    private ProductLicense                            license;
    @NotNull
    private UserLicenseEnum                           currentUserLicense;

    /**
     * Callers must handle null, which is returned when the manager has no product license or no
     * current user license.
     */
    @Nullable
    public static LicenseInfo getLicenseInfo()
    {
        LicenseSecurityManager licenseManager = LicenseSecurityManager.getLicenseManager();
        ProductLicense productLicense = licenseManager.getProductLicense();
        UserLicenseEnum userLicense = licenseManager.getCurrentUserLicense();
        if (productLicense != null && userLicense != null)
        {
            return new LicenseInfo(productLicense, userLicense);
        }
        return null;
    }

    private LicenseInfo(@NotNull ProductLicense license, @NotNull UserLicenseEnum currentUserLicense)
    {
        this.license = license;
        this.currentUserLicense = currentUserLicense;
    }

    @NotNull
    public String getLicensingCustomer()
    {
        String companyOrEmail;
        // The company name takes priority; the email is used only when the company is null, so an
        // empty company string still wins.
        if (this.license.getCustomerCompany() != null)
        {
            companyOrEmail = this.license.getCustomerCompany();
        } else
        {
            companyOrEmail = this.license.getCustomerEmail();
        }
        return Localization.getString("license.licensingMessage", new String[] { companyOrEmail });
    }

    @Nullable
    public String getLicensePurchaseHtml()
    {
        if (this.license.isEvaluation())
        {
            // The store URL comes from a system property named "storeUrl." followed by the product
            // id from BootPlugin; a link is built only for evaluation licenses whose URL is not
            // blank.
            String url = System.getProperty(new StringBuilder("storeUrl.").append(BootPlugin.getCydeviaProductId()).toString());
            if (url != null && url.trim().length() > 0)
            {
                String buyNow = Localization.getString("license.buyNow");
                return new StringBuilder("<a target=\"_blank\" href=\"").append(url).append("\">").append(EscapeChars.forHTMLTag(buyNow)).append("</a>").toString();
            }
        }
        return null;
    }

    @NotNull
    public String getLicensingMessage()
    {
        String licenseDetail;
        // Expirable licenses show the upper-cased profile followed by the time-left text in
        // parentheses; all others show the upper-cased name of the current user license.
        if (this.license.isExpirable())
        {
            String profileAndExpiration = this.license.getLicenseProfile().toUpperCase();
            profileAndExpiration = new StringBuilder(String.valueOf(profileAndExpiration)).append(" (").append(getTimeLeftMessage()).append(")").toString();
            licenseDetail = profileAndExpiration;
        } else
        {
            licenseDetail = this.currentUserLicense.getName().toUpperCase();
        }
        return licenseDetail;
    }

    @Nullable
    public String getLicenseExpirationWarningHtml()
    {
        // almostExpired is also true after expiration, because the time left is then negative, so
        // expired licenses reach the isExpired branch.
        if (this.license.isExpirable() && almostExpired() == true)
        {
            if (this.license.isExpired() == true)
            {
                return EscapeChars.forHTMLTag(Localization.getString("license.isExpired"));
            }
            return new StringBuilder(String.valueOf(EscapeChars.forHTMLTag(Localization.getString("license.willExpireIn")))).append(" <span style=\"font-weight: bold;\">").append(EscapeChars.forHTMLTag(getTimeLeft())).append("</span>.")
                            .toString();
        }
        return null;
    }

    private boolean almostExpired()
    {
        if (this.license.isExpirable())
        {
            long expirationTime = this.license.getExpirationTime();
            // Example: an expiration 10 days ahead gives 864,000,000 ms, which is below the 14-day
            // window, so the result is true.
            long timeLeft = expirationTime - System.currentTimeMillis();
            if (timeLeft < ALMOST_EXPIRED_TIME)
            {
                return true;
            }
        }
        return false;
    }

    @NotNull
    private String getTimeLeftMessage()
    {
        if (!this.license.isExpirable())
        {
            return "";
        }
        if (this.license.isExpired())
        {
            return Localization.getString("license.expired");
        }
        return Localization.getString("license.left", new String[] { getTimeLeft() });
    }

    @Nullable
    private String getTimeLeft()
    {
        // Returns null when the license is not expirable or is already expired; otherwise it
        // returns the remaining time as text.
        if (!this.license.isExpirable() || this.license.isExpired())
        {
            return null;
        }
        long timeLeft = this.license.getExpirationTime() - System.currentTimeMillis();

        String timeMsg = "";

        // Whole days are rounded up by adding 1 after integer division; for example, 36 hours
        // gives 36/24 = 1, plus 1, which is 2 days.
        if (timeLeft > DAY)
        {
            long d = timeLeft / DAY + 1;
            timeMsg = Localization.getString(d == 1 ? "license.day" : "license.days", new String[] { String.valueOf(d) });
        } else if (timeLeft > HOUR)
        {
            // 90 minutes gives 90/60 = 1, plus 1, which is 2 hours.
            long h = timeLeft / HOUR + 1;
            timeMsg = Localization.getString(h == 1 ? "license.hour" : "license.hours", new String[] { String.valueOf(h) });
        } else
        {
            timeMsg = Localization.getString("license.lessThanOneHour");
        }
        return timeMsg;
    }

    @NotNull
    public String getLicensingToolTip()
    {
        String userEmail = this.license.getCustomerEmail();
        // Without a customer email, the tooltip is the empty string, never null.
        if (userEmail == null)
        {
            return "";
        }
        return new StringBuilder(String.valueOf(Localization.getString("portal.footer.licensing.tooltip"))).append(Localization.getString("definition.colon")).append(" ").append(userEmail).toString();
    }

}

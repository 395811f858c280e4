package com.cydevia.alm.install;

import com.cydevia.alm.install.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Describes an installed product by id, name, version, optional version name and build.
 * Construction only succeeds for one of the three known product ids and a non-null build.
 */
public class Product
{
    private static final String PRODUCT_FILE = ".eclipseproduct";
    private static final String NAME = "name";
    private static final String ID = "id";
    private static final String VERSION = "version";
    private static final String VERSION_NAME = "versionName";
    private static final String BUILD = "build";
    private static final String BNUM_FILE = ".bnum";

    public static enum ProductEnum
    {
        ALM("com.cydevia.alm", "Cydevia ALM"), QA("com.cydevia.qa", "Cydevia QA"), REQUIREMENTS("com.cydevia.requirements", "Cydevia Requirements");

        private String id;
        private String name;

        ProductEnum(String id, String name)
        {
            this.id = id;
            this.name = name;
        }

        public String getId()
        {
            return id;
        }

        public String getName()
        {
            return name;
        }

        /**
         * Exact, case-sensitive match on the id. Returns null for an unknown or null id rather
         * than throwing.
         */
        public static ProductEnum fromId(String s)
        {
            for (ProductEnum value : values())
            {
                if (value.getId().equals(s))
                {
                    return value;
                }
            }

            return null;
        }
    }

    /**
     * Build number to version for installs that have only a .bnum file. A build not listed here
     * yields a null version.
     */
    private static Map<String, String> versions = new HashMap<String, String>();

    static
    {
        versions.put("20080403-0111", "3.1.0");
        versions.put("20080523-0111", "3.1.1");
        versions.put("20080728-1818", "3.1.2");
        versions.put("20080728-1819", "3.1.2");
        versions.put("20080728-1820", "3.1.2");
    }

    private String productName = null;
    private String productId = null;
    private String productVersion = null;
    private String productVersionName = null;
    private String productBuild = null;

    /**
     * Looks in the "cydevia" subfolder of installDir. .eclipseproduct wins over .bnum when both
     * exist, and having neither is an IllegalProductException.
     */
    public static Product fromInstallDir(File installDir) throws IOException, IllegalProductException
    {
        // Built before the null check. A null installDir makes this constructor treat the child
        // name as a plain path, so the explicit null check below still throws.
        File productHome = new File(installDir, "cydevia");

        if (installDir == null)
        {
            throw new IllegalArgumentException("installDir is null");
        }

        if (!installDir.isDirectory())
        {
            throw new IllegalProductException("path does not exist or is not a directory: " + installDir.getAbsolutePath());
        }

        File productFile = new File(productHome, PRODUCT_FILE);
        File bnumFile = new File(productHome, BNUM_FILE);
        if (productFile.isFile())
        {
            return fromProductFile(productFile);
        }
        else if (bnumFile.isFile())
        {
            BufferedReader reader = null;
            String build;
            try
            {
                reader = new BufferedReader(new FileReader(bnumFile));
                String line = reader.readLine();
                // Takes everything after the last comma of the first line, or the whole line if it
                // has no comma. An empty file makes readLine return null and this line throw
                // NullPointerException.
                build = line.substring(line.lastIndexOf(',') + 1, line.length());
            }
            finally
            {
                if (reader != null)
                {
                    try
                    {
                        // A failure to close is ignored so it cannot mask the result or the
                        // original exception.
                        reader.close();
                    }
                    catch (Exception e)
                    {
                    }
                }
            }

            /*
             * Cydevia 3.1.* and prior are always ALMs. There are no
             * product file, only bnum file. So we have to make hack to assign
             * right product name, id and version.
             */
            String name = ProductEnum.ALM.getName();
            String id = ProductEnum.ALM.getId();
            String version = versions.get(build);

            return new Product(id, name, version, build);
        }
        else
        {
            throw new IllegalProductException("cydevia/" + PRODUCT_FILE + " nor cydevia/" + BNUM_FILE + " found");
        }

    }

    /**
     * Missing keys come back as null. A missing build or unknown id is rejected by the
     * constructor.
     */
    public static Product fromProductFile(File productFile) throws IOException, IllegalProductException
    {
        if (!productFile.exists())
        {
            throw new IllegalArgumentException("Product file does not exist: " + productFile.getAbsolutePath());
        }
        Properties productProps = Utils.loadProperties(productFile);
        String name = productProps.getProperty(NAME);
        String id = productProps.getProperty(ID);
        String version = productProps.getProperty(VERSION);
        String versionName = productProps.getProperty(VERSION_NAME);
        String build = productProps.getProperty(BUILD);

        return new Product(id, name, version, versionName, build);
    }

    public Product(String id, String name, String version, String build) throws IllegalProductException
    {
        this(id, name, version, null, build);
    }

    /**
     * Validates id before build, so an unknown id is reported even when build is also missing.
     * Name and version may be null.
     */
    public Product(String id, String name, String version, String versionName, String build) throws IllegalProductException
    {
        if (!isCydeviaProduct(id))
        {
            throw new IllegalProductException("Unknown product: " + id);
        }

        if (build == null)
        {
            throw new IllegalProductException("No build number");
        }

        productId = id;
        productName = name;
        productVersion = version;
        productVersionName = versionName;
        productBuild = build;
    }

    private static boolean isCydeviaProduct(String productId)
    {
        boolean isCydevia = false;

        if (ProductEnum.fromId(productId) != null)
        {
            isCydevia = true;
        }

        return isCydevia;
    }

    /**
     * Returns product name
     * @return product name
     */
    public String getName()
    {
        return productName;
    }

    /**
     * Returns product id
     * @return product id
     */
    public String getId()
    {
        return productId;
    }

    /**
     * Returns product version
     * @return product version
     */
    public String getVersion()
    {
        return productVersion;
    }

    /**
     * Returns product version name.
     * @return product version name, if no special name then returns normal version
     */
    public String getVersionName()
    {
        // Falls back to the plain version, which may itself be null.
        return (productVersionName != null) ? productVersionName : productVersion;
    }

    /**
     * Returns product build
     * @return product build number
     */
    public String getBuild()
    {
        return productBuild;
    }

    /**
     * Returns <code>true</code> if this is ALM
     * @return <code>true</code> for ALM
     */
    public boolean isALM()
    {
        return isALM(productId);
    }

    /**
     * Returns <code>true</code> if this is QA
     * @return <code>true</code> for QA
     */
    public boolean isQA()
    {
        return isQA(productId);
    }

    /**
     * Returns <code>true</code> if this is Requirements
     * @return <code>true</code> for Requirements
     */
    public boolean isRequirements()
    {
        return isRequirements(productId);
    }

    public boolean isOlderBuildThan(String build)
    {
        return isOlderBuild(productBuild, build);
    }

    /**
     * Plain lexicographic String comparison. Equal builds are not older, and it orders numerically
     * only when builds share a fixed-width format such as "20080523-0111" vs "20080728-1818".
     */
    public static boolean isOlderBuild(String buildA, String buildB)
    {
        if (buildA == null)
        {
            throw new IllegalArgumentException("buildA is null");
        }
        else if (buildB == null)
        {
            throw new IllegalArgumentException("buildB is null");
        }
        else if (buildA.compareTo(buildB) < 0)
        {
            return true;
        }

        return false;
    }

    /**
     * Compares major, minor, then patch numerically. Missing parts count as 0, so "3.1" equals
     * "3.1.0" and is older-or-equal to it.
     */
    public static boolean isOlderOrEqualVersion(String versionA, String versionB)
    {
        int[] a = parseVersion(versionA);
        int[] b = parseVersion(versionB);

        if (a[0] != b[0])
        {
            if (a[0] < b[0])
            {
                return true;
            }
            else
            {
                return false;
            }

        }
        else if (a[1] != b[1])
        {
            if (a[1] < b[1])
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else if (a[2] <= b[2])
        {
            return true;
        }

        return false;
    }


    /**
     * Strict version of isOlderOrEqualVersion: "3.1.2" vs "3.1.2" gives false, "3.1.1" vs "3.1.2"
     * gives true.
     */
    public static boolean isOlderVersion(String versionA, String versionB)
    {
        int[] a = parseVersion(versionA);
        int[] b = parseVersion(versionB);

        if (a[0] != b[0])
        {
            if (a[0] < b[0])
            {
                return true;
            }
            else
            {
                return false;
            }

        }
        else if (a[1] != b[1])
        {
            if (a[1] < b[1])
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else if (a[2] < b[2])
        {
            return true;
        }

        return false;
    }

    /**
     * Splits on dots into up to three ints, padding absent parts with 0: "3.1" becomes {3,1,0}. A
     * non-numeric part throws NumberFormatException and more than three parts throws
     * IllegalArgumentException.
     */
    private static int[] parseVersion(String version)
    {
        String[] parts = version.split("\\.");

        if (parts.length > 3)
        {
            throw new IllegalArgumentException("version has to have at most three parts: " + version);
        }

        int[] result = new int[3];
        result[0] = Integer.valueOf(parts[0]);

        if (parts.length > 1)
        {
            result[1] = Integer.valueOf(parts[1]);
        }

        if (parts.length > 2)
        {
            result[2] = Integer.valueOf(parts[2]);
        }

        return result;
    }

    /**
     * Returns product name for productId
     * @param productId product id to get product name for
     * @return product name for productId, or <code>null</code> in case of unknown productId
     */
    public static String getName(String productId)
    {
        ProductEnum productEnum = ProductEnum.fromId(productId);
        return productEnum != null ? productEnum.getName() : null;
    }

    /**
     * Returns <code>true</code> if productId is an ALM product
     * @param productId product id to check
     * @return <code>true</code> if productId is an ALM product
     */
    public static boolean isALM(String productId)
    {
        if (ProductEnum.ALM == ProductEnum.fromId(productId))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Returns <code>true</code> if productId is an QA product
     * @param productId product id to check
     * @return <code>true</code> if productId is an QA product
     */
    public static boolean isQA(String productId)
    {
        if (ProductEnum.QA == ProductEnum.fromId(productId))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Returns <code>true</code> if productId is a Requirements product
     * @param productId product id to check
     * @return <code>true</code> if productId is a Requirements product
     */
    public static boolean isRequirements(String productId)
    {
        if (ProductEnum.REQUIREMENTS == ProductEnum.fromId(productId))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Returns product folder for productId
     * @param productId product id to get product folder for
     * @return product folder for productId, or <code>null</code> in case of unknown productId
     */
    public static String getProductFolder(String productId)
    {
        // Folder names are fixed strings independent of ProductEnum names.
        if (isALM(productId))
        {
            return "ALM";
        }
        else if (isQA(productId))
        {
            return "QA";
        }
        else if (isRequirements(productId))
        {
            return "Requirements";
        }

        return null;
    }

    /**
     * Check the format of the license is valid for the product
     * @param licensePath file path containing the license
     * @param expectedLicenseFormat the format of the license needed for the product
     * @return <code>true</code> if the license file has the expected license format
     */
    public static boolean isLicenseValid(String licensePath, String expectedLicenseFormat) throws Exception
    {
        File licenseFile = new File(licensePath);
        if (licenseFile.exists() && licenseFile.isFile() && licenseFile.getName().endsWith(".lic"))
        {
           DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
           factory.setNamespaceAware(true);
           // do not resolve external entities or DTDs of the license file
           factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
           factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
           factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
           factory.setExpandEntityReferences(false);
           DocumentBuilder builder = factory.newDocumentBuilder();
           Document doc = builder.parse(licensePath);
           XPathFactory xPathFactory = XPathFactory.newInstance();
           XPath xpath = xPathFactory.newXPath();
           XPathExpression expr = xpath.compile("/cydeviaLicenseFile/licenseFormat/text()");
           // Every text node of licenseFormat is checked, and any exact match is enough.
           Object result = expr.evaluate(doc, XPathConstants.NODESET);
           NodeList nodes = (NodeList) result;
           int length = nodes.getLength();
           for (int i = 0; i < length; i++)
           {
               if (expectedLicenseFormat.equals(nodes.item(i).getNodeValue()))
               {
                   return true;
               }
           }
        }
        else
        {
            return false;
        }
        return false;
    }
}

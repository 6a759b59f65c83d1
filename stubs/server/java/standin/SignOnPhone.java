// Part of the stand-in server (see StandInServer): the sign-on-phone server. It keeps the sign
// tasks handed to it (by addSignTask or a task file), answers GetVersion_v1, GetSignTask_V1,
// SetSignTaskResult_V1 and CancelTask_V1 on them, and serves the branding mapping XML and its
// logo under SopMapping/ by plain GET.
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.w3c.dom.Element;

public class SignOnPhone implements StandInServer.Service
{
    public static final String VERSION = "1.0";
    public static final String MAPPING_FILE = "SignOnPhoneMapping.xml";
    public static final String LOGO_FILE = "logo.png";

    /**
     * A sign task: the token the phone asks with, and its description (texts, background image,
     * signing area, binding XML, certificate for the biometric data). Without a background image
     * and a signing area the task has no description yet and the phone waits for one.
     */
    public static class SignTask
    {
        public String token;
        public final Map<String, String> texts = new LinkedHashMap<String, String>();
        /** PNG or JPEG bytes shown behind the signing area. */
        public byte[] backgroundImage;
        /** X, Y, Width, Height in pixels from the upper left corner of the background image. */
        public float[] signingArea;
        /** A HashBinding or TransactionBinding XML; a TransactionBinding with a new id if null. */
        public String bindingXml;
        /** The Base64 DER certificate the phone encrypts the biometric data for, or null. */
        public String certificate;

        /** Deleted, Active, InactiveAccepted, InactiveRejected or InactiveUndefined. */
        public String state = "Active";
        public long creationTicks;
        /** What SetSignTaskResult_V1 delivered. */
        public String resultSignatureDataXml;
        public byte[] resultSignatureImage;
        public int[] resultRectangle;

        public boolean hasDescription()
        {
            return backgroundImage != null && signingArea != null;
        }

        /**
         * Reads a task file of "key=value" lines: token, text.CAPTION (one per text, in order),
         * background (image file), area (x,y,width,height), binding (XML file), certificate
         * (DER or PEM file). File names are relative to the task file.
         */
        public static SignTask load(Path file) throws IOException
        {
            SignTask task = new SignTask();
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8))
            {
                int equals = line.indexOf('=');
                if (line.trim().startsWith("#") || equals < 0)
                {
                    continue;
                }
                String key = line.substring(0, equals).trim();
                String value = line.substring(equals + 1).trim();
                if (key.equals("token"))
                {
                    task.token = value;
                }
                else if (key.startsWith("text."))
                {
                    task.texts.put(key.substring(5), value);
                }
                else if (key.equals("background"))
                {
                    task.backgroundImage = Files.readAllBytes(file.resolveSibling(value));
                }
                else if (key.equals("area"))
                {
                    String[] parts = value.split(",");
                    task.signingArea = new float[4];
                    for (int i = 0; i < 4; i++)
                    {
                        task.signingArea[i] = Float.parseFloat(parts[i].trim());
                    }
                }
                else if (key.equals("binding"))
                {
                    task.bindingXml = new String(Files.readAllBytes(file.resolveSibling(value)), StandardCharsets.UTF_8);
                }
                else if (key.equals("certificate"))
                {
                    byte[] bytes = Files.readAllBytes(file.resolveSibling(value));
                    String text = new String(bytes, StandardCharsets.ISO_8859_1);
                    task.certificate = text.contains("-----BEGIN")
                        ? text.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "")
                        : Base64.getEncoder().encodeToString(bytes);
                }
            }
            if (task.token == null || task.token.isEmpty())
            {
                throw new IOException("No token in sign task file " + file);
            }
            return task;
        }
    }

    private final Map<String, SignTask> tasks = new LinkedHashMap<String, SignTask>();
    private String baseUrl;
    private byte[] logo;

    void setBaseUrl(String baseUrl)
    {
        this.baseUrl = baseUrl;
    }

    void add(SignTask task)
    {
        // .NET ticks: 100 ns steps since 0001-01-01
        task.creationTicks = (System.currentTimeMillis() + 62135596800000L) * 10000L;
        if (task.bindingXml == null)
        {
            task.bindingXml = "<TransactionBinding version=\"1.0\"><TransactionIdentifier>" + UUID.randomUUID()
                + "</TransactionIdentifier></TransactionBinding>";
        }
        tasks.put(task.token, task);
    }

    SignTask get(String token)
    {
        return tasks.get(token);
    }

    /** The mapping XML or the logo for a GET path under SopMapping/, or null. */
    byte[] mappingFile(String path) throws IOException
    {
        if (path.endsWith("/SopMapping/" + MAPPING_FILE))
        {
            Element root = Xml.root("root");
            root.setAttribute("version", VERSION);
            Element customer = Xml.add(root, "cust");
            customer.setAttribute("fn", "Stand-in");
            customer.setAttribute("url", baseUrl + "SignOnPhone.svc");
            String[][] colours = {{"bg", "#FFFFFF"}, {"text", "#000000"}, {"buttonbg", "#1565C0"}, {"buttonfg", "#FFFFFF"},
                {"sigbuttonbg", "#2E7D32"}, {"sigbuttonfg", "#FFFFFF"}};
            for (String[] colour : colours)
            {
                Element c = Xml.add(customer, "c");
                c.setAttribute("id", colour[0]);
                c.setAttribute("value", colour[1]);
            }
            Element image = Xml.add(customer, "i");
            image.setAttribute("path", LOGO_FILE);
            image.setAttribute("version", "1");
            return Xml.toString(root).getBytes(StandardCharsets.UTF_8);
        }
        if (path.endsWith("/SopMapping/" + LOGO_FILE))
        {
            if (logo == null)
            {
                // a plain placeholder: one solid shape
                BufferedImage image = new BufferedImage(240, 80, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = image.createGraphics();
                g.setColor(new Color(0x1565C0));
                g.fillRoundRect(0, 0, 240, 80, 24, 24);
                g.dispose();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(image, "png", out);
                logo = out.toByteArray();
            }
            return logo;
        }
        return null;
    }

    @Override
    public boolean answer(StandInServer.Request request, Element result) throws Exception
    {
        String token = request.param("token");
        SignTask task = token == null ? null : tasks.get(token);
        switch (request.method)
        {
            case "GetVersion_v1":
                return ok(result, VERSION);
            case "GetSignTask_V1":
                // the error codes the client knows: ERR0002 no such token, ERR0005 already processed
                if (task == null)
                {
                    return error(result, "ERR0002", "No sign task with token " + token);
                }
                Xml.add(result, "Success", "true");
                Element info = Xml.add(result, "Result");
                Xml.add(info, "TaskState", task.state);
                Xml.add(info, "HasDescription", String.valueOf(task.hasDescription()));
                if (task.hasDescription() && "true".equalsIgnoreCase(request.param("returnDescription")))
                {
                    Element description = Xml.add(info, "Description");
                    Element texts = Xml.add(description, "Texts");
                    for (Map.Entry<String, String> text : task.texts.entrySet())
                    {
                        Element item = Xml.add(texts, "SignTaskText");
                        Xml.add(item, "Caption", text.getKey());
                        Xml.add(item, "Text", text.getValue());
                    }
                    Xml.add(description, "BiometricEncryptionCertificate", task.certificate);
                    Xml.add(description, "SigningBackgroundImage", Base64.getEncoder().encodeToString(task.backgroundImage));
                    Element area = Xml.add(description, "SigningAreaInPixelsFromUpperLeft");
                    String[] names = {"X", "Y", "Width", "Height"};
                    for (int i = 0; i < 4; i++)
                    {
                        Xml.add(area, names[i], task.signingArea[i]);
                    }
                    Xml.add(description, "BindingXml", task.bindingXml);
                }
                Xml.add(info, "CreationTicks", task.creationTicks);
                return true;
            case "SetSignTaskResult_V1":
                String problem = checkActive(task, token);
                if (problem != null)
                {
                    return error(result, task == null ? "ERR0002" : "ERR0005", problem);
                }
                if (!task.hasDescription())
                {
                    return error(result, "NoDescription", "The sign task has no description to sign");
                }
                if (!String.valueOf(task.creationTicks).equals(request.param("creationTicks")))
                {
                    return error(result, "TaskChanged", "The sign task was created at other ticks than given");
                }
                Element signTaskResult = Xml.child(request.body, "signTaskResult");
                String data = Xml.text(signTaskResult, "EncryptedSignatureDataContainerXml");
                try
                {
                    Xml.parse(data);
                }
                catch (Exception e)
                {
                    return error(result, "InvalidSignatureData", "The signature data is no XML: " + e.getMessage());
                }
                byte[] image = Base64.getMimeDecoder().decode(Xml.text(signTaskResult, "SignatureImage"));
                if (ImageIO.read(new ByteArrayInputStream(image)) == null)
                {
                    return error(result, "InvalidSignatureImage", "The signature image does not decode");
                }
                Element rectangle = Xml.child(signTaskResult, "SignatureRectangleInPixelsFromUpperLeft");
                task.resultRectangle = new int[] {Integer.parseInt(Xml.text(rectangle, "X")), Integer.parseInt(Xml.text(rectangle, "Y")),
                    Integer.parseInt(Xml.text(rectangle, "Width")), Integer.parseInt(Xml.text(rectangle, "Height"))};
                task.resultSignatureDataXml = data;
                task.resultSignatureImage = image;
                task.state = "InactiveAccepted";
                return ok(result, task.state);
            case "CancelTask_V1":
                problem = checkActive(task, token);
                if (problem != null)
                {
                    return error(result, task == null ? "ERR0002" : "ERR0005", problem);
                }
                task.state = "InactiveRejected";
                return ok(result, task.state);
            default:
                return false;
        }
    }

    private static String checkActive(SignTask task, String token)
    {
        if (task == null)
        {
            return "No sign task with token " + token;
        }
        return task.state.equals("Active") ? null : "The sign task is " + task.state;
    }

    private static boolean ok(Element result, String value)
    {
        Xml.add(result, "Success", "true");
        Xml.add(result, "Result", value);
        return true;
    }

    private static boolean error(Element result, String code, String message)
    {
        Xml.add(result, "Success", "false");
        Element error = Xml.add(result, "Error");
        Xml.add(error, "Code", code);
        Xml.add(error, "Message", message);
        return true;
    }
}

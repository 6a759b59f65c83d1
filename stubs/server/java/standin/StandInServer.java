// Stand-in for the three servers the app talks to and that cannot be had here: the signing server
// (workstep controller, ...Process.asmx), the biometric server (...WebServiceBiometricPart.asmx,
// ...WebServiceUserAndProfile.asmx) and the sign-on-phone server (any other POST path, plus the
// mapping XML and logo under SopMapping/ by plain GET). It speaks SOAP 1.1 over HTTP on 127.0.0.1
// with the JDK's HTTP server and DOM, and answers every request in the request's own XML
// namespace (read from the request). It keeps its state in memory and does the real work on what
// it is given: see WorkstepController, Biometric and SignOnPhone. Written for this project from
// the client's code; the licence calls always refuse and the product-usage report is not served.
//
// Start: java standin.StandInServer [port] [--pdf FILE.pdf]... [--sign-task FILE.properties]...
//        [--credentials user:password]
// A PDF named on the command line becomes a workstep (with FILE.xml beside it as its workstep
// configuration, if present); its id is printed. Tests start it in-process: start(0) binds a free
// port and returns it, addDocument(...) and addSignTask(...) hand it documents and sign tasks.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.w3c.dom.Element;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class StandInServer
{
    /** One SOAP call as the server reads it: the method element of the body and its namespace. */
    static final class Request
    {
        final String method;
        final String namespace;
        final Element body;

        Request(Element body)
        {
            this.body = body;
            this.method = Xml.localName(body);
            this.namespace = body.getNamespaceURI();
        }

        /** The trimmed text of a parameter, or null when it is absent or nil. */
        String param(String name)
        {
            Element element = Xml.child(body, name);
            if (element == null || "true".equals(element.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "nil")))
            {
                return null;
            }
            return element.getTextContent().trim();
        }

        /** A string parameter that holds XML, sent escaped (or, accepted too, as nested elements). */
        Element xmlParam(String name) throws Exception
        {
            Element element = Xml.child(body, name);
            if (element == null)
            {
                return null;
            }
            Element nested = Xml.child(element, null);
            if (nested != null)
            {
                return nested;
            }
            String text = element.getTextContent().trim();
            return text.isEmpty() ? null : Xml.parse(text);
        }
    }

    /** One of the three servers: fills the result element of the calls it knows. */
    interface Service
    {
        boolean answer(Request request, Element result) throws Exception;
    }

    private final WorkstepController controller = new WorkstepController();
    private final Biometric biometric = new Biometric();
    private final SignOnPhone signOnPhone = new SignOnPhone();
    private HttpServer server;
    private ExecutorService executor;
    private String credentials;

    /**
     * Starts serving on 127.0.0.1.
     *
     * @param port the port, or 0 for a free one
     * @return the bound port
     */
    public synchronized int start(int port) throws IOException
    {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        int bound = server.getAddress().getPort();
        signOnPhone.setBaseUrl(url());
        return bound;
    }

    public synchronized void stop()
    {
        if (server != null)
        {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /** The base URL, e.g. http://127.0.0.1:8080/ (the app appends WorkstepController.Process.asmx etc.). */
    public String url()
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Requires HTTP Basic authentication with "user:password" from now on (null: none). */
    public void setCredentials(String userColonPassword)
    {
        credentials = userColonPassword;
    }

    /**
     * Creates a workstep from a PDF.
     *
     * @param fileName the document name shown in the app
     * @param pdf the document
     * @param workstepConfiguration a workstep configuration XML (signature fields, tasks, policies),
     *            or null for one made from the PDF's own fields
     * @return the workstep id
     */
    public String addDocument(String fileName, byte[] pdf, String workstepConfiguration) throws Exception
    {
        synchronized (controller)
        {
            return controller.createWorkstep(fileName, pdf, workstepConfiguration == null ? null : Xml.parse(workstepConfiguration));
        }
    }

    /** Hands the sign-on-phone server a sign task (see SignOnPhone.SignTask). */
    public void addSignTask(SignOnPhone.SignTask task)
    {
        synchronized (signOnPhone)
        {
            signOnPhone.add(task);
        }
    }

    /** The sign task with this token, with its state and the result the phone sent, or null. */
    public SignOnPhone.SignTask getSignTask(String token)
    {
        synchronized (signOnPhone)
        {
            return signOnPhone.get(token);
        }
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        try
        {
            String path = exchange.getRequestURI().getPath();
            if ("GET".equals(exchange.getRequestMethod()))
            {
                byte[] file;
                synchronized (signOnPhone)
                {
                    file = signOnPhone.mappingFile(path);
                }
                // a logo goes out as plain bytes: the client reads it with URL.getContent(), which a
                // desktop JVM (the Robolectric host) turns into an image producer for image types
                send(exchange, file == null ? 404 : 200, path.endsWith(".xml") ? "text/xml; charset=utf-8" : "application/octet-stream", file);
                return;
            }
            if (!"POST".equals(exchange.getRequestMethod()))
            {
                send(exchange, 405, "text/plain", null);
                return;
            }
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (credentials != null && !("Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8))).equals(authorization))
            {
                send(exchange, 401, "text/plain", null);
                return;
            }
            Element envelope = Xml.builder().parse(exchange.getRequestBody()).getDocumentElement();
            Request request = new Request(Xml.child(Xml.child(envelope, "Body"), null));

            Service service;
            Object lock;
            if (path.endsWith("Process.asmx"))
            {
                service = controller;
                lock = controller;
            }
            else if (path.endsWith("WebServiceBiometricPart.asmx") || path.endsWith("WebServiceUserAndProfile.asmx"))
            {
                service = biometric;
                lock = biometric;
            }
            else if (path.endsWith(".asmx"))
            {
                send(exchange, 404, "text/plain", null);
                return;
            }
            else
            {
                service = signOnPhone;
                lock = signOnPhone;
            }

            Element responseEnvelope = Xml.root(envelope.getNamespaceURI(), envelope.getNodeName());
            String prefix = envelope.getPrefix() == null ? "" : envelope.getPrefix() + ":";
            Element body = (Element) responseEnvelope.appendChild(responseEnvelope.getOwnerDocument().createElementNS(envelope.getNamespaceURI(), prefix + "Body"));
            Element response = (Element) body.appendChild(body.getOwnerDocument().createElementNS(request.namespace, request.method + "Response"));
            Element result = Xml.add(response, request.method + "Result");
            boolean known;
            synchronized (lock)
            {
                known = service.answer(request, result);
            }
            if (!known)
            {
                body.removeChild(response);
                Element fault = (Element) body.appendChild(body.getOwnerDocument().createElementNS(envelope.getNamespaceURI(), prefix + "Fault"));
                // faultcode and faultstring are unqualified in SOAP 1.1
                fault.appendChild(fault.getOwnerDocument().createElement("faultcode")).setTextContent(prefix + "Client");
                fault.appendChild(fault.getOwnerDocument().createElement("faultstring"))
                    .setTextContent("Unknown operation " + request.method + " at " + path);
            }
            byte[] answer = ("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + Xml.toString(responseEnvelope)).getBytes(StandardCharsets.UTF_8);
            send(exchange, known ? 200 : 500, "text/xml; charset=utf-8", answer);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            send(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException
    {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null)
        {
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        }
        exchange.close();
    }

    static byte[] readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    public static void main(String[] args) throws Exception
    {
        StandInServer server = new StandInServer();
        int port = 8080;
        java.util.List<Path> pdfs = new java.util.ArrayList<Path>();
        java.util.List<Path> tasks = new java.util.ArrayList<Path>();
        for (int i = 0; i < args.length; i++)
        {
            if (args[i].equals("--pdf"))
            {
                pdfs.add(Paths.get(args[++i]));
            }
            else if (args[i].equals("--sign-task"))
            {
                tasks.add(Paths.get(args[++i]));
            }
            else if (args[i].equals("--credentials"))
            {
                server.setCredentials(args[++i]);
            }
            else
            {
                port = Integer.parseInt(args[i]);
            }
        }
        port = server.start(port);
        System.out.println("Stand-in server on " + server.url());
        for (Path pdf : pdfs)
        {
            String name = pdf.getFileName().toString();
            Path config = pdf.resolveSibling(name.replaceFirst("(?i)\\.pdf$", "") + ".xml");
            String id = server.addDocument(name, Files.readAllBytes(pdf),
                Files.exists(config) ? new String(Files.readAllBytes(config), StandardCharsets.UTF_8) : null);
            System.out.println("workstep " + id + " from " + pdf);
        }
        for (Path task : tasks)
        {
            SignOnPhone.SignTask signTask = SignOnPhone.SignTask.load(task);
            server.addSignTask(signTask);
            System.out.println("sign task " + signTask.token + " from " + task);
        }
    }
}

// Stand-in for a DVR (see README): a small HTTP server that answers the requests the app sends to
// a recorder, from the state kept in one device folder (device.properties and the configuration
// files history.xml, profile.xml, extended.xml, schemes.xml). It is not a recorder: nothing is
// recorded, rebooted or displayed.
//
// Run:  java stubs/dvr/DvrStandIn.java PORT DEVICE_FOLDER   (e.g. 8080 stubs/dvr/sample)
package dvr;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DvrStandIn {
    private static final String XML_HEADER = "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>";
    private static final String BOUNDARY = "--myboundary";
    private static final Pattern COMMAND = Pattern.compile("<(\\w+)((?:\\s+\\w+=(?:'[^']*'|\"[^\"]*\"))*)\\s*/?>");
    private static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)=(?:'([^']*)'|\"([^\"]*)\")");

    private final Path m_folder;
    private final HttpServer m_server;

    public DvrStandIn(int nPort, Path folder) throws IOException {
        m_folder = folder;
        m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), nPort), 0);
        m_server.setExecutor(Executors.newFixedThreadPool(4));
        m_server.createContext("/dvr/", this::handle);
        m_server.start();
    }

    public int getPort() {
        return m_server.getAddress().getPort();
    }

    public void stop() {
        m_server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        DvrStandIn dvr = new DvrStandIn(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("DVR stand-in for " + args[1] + " on http://127.0.0.1:" + dvr.getPort());
    }

    // -- device state ---------------------------------------------------------------------------

    public synchronized Properties load() throws IOException {
        Properties state = new Properties();
        try (Reader in = Files.newBufferedReader(m_folder.resolve("device.properties"))) {
            state.load(in);
        }
        return state;
    }

    public synchronized void save(Properties state) throws IOException {
        try (Writer out = Files.newBufferedWriter(m_folder.resolve("device.properties"))) {
            state.store(out, "DVR stand-in state");
        }
    }

    public String readFile(String sName) throws IOException {
        return new String(Files.readAllBytes(m_folder.resolve(sName)), StandardCharsets.UTF_8);
    }

    // -- requests -------------------------------------------------------------------------------

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String sBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Properties state = load();
            String sAuth = exchange.getRequestHeaders().getFirst("Authorization");
            String sAccount = state.getProperty("account") + ":" + state.getProperty("password");
            if (sAuth != null && !sAuth.equals("Basic " + Base64.getEncoder().encodeToString(sAccount.getBytes(StandardCharsets.UTF_8)))) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"DVR\"");
                reply(exchange, 401, "");
                return;
            }
            String sPath = exchange.getRequestURI().getPath();
            if (sPath.equals("/dvr/msg"))
                // The app drops two lines before the status: a multipart boundary and its header.
                reply(exchange, 200, BOUNDARY + "\nContent-Type: text/xml\n" + status(state) + "\n" + BOUNDARY + "\n");
            else if (sPath.equals("/dvr/brief.xml"))
                reply(exchange, 200, XML_HEADER + "\n" + brief(state) + "\n" + BOUNDARY + "\n");
            else if (sPath.equals("/dvr/cmd"))
                command(exchange, state, sBody);
            else
                reply(exchange, 404, "");
        } catch (RuntimeException e) {
            reply(exchange, 500, String.valueOf(e));
        }
    }

    private void command(HttpExchange exchange, Properties state, String sBody) throws IOException {
        // The first element inside <DVR> names the command.
        String sInner = sBody.substring(sBody.indexOf('>', sBody.indexOf("<DVR")) + 1);
        Matcher command = COMMAND.matcher(sInner);
        if (!command.find()) {
            reply(exchange, 400, "");
            return;
        }
        String sCommand = command.group(1);
        Properties attributes = new Properties();
        Matcher attribute = ATTRIBUTE.matcher(command.group(2));
        while (attribute.find())
            attributes.setProperty(attribute.group(1), attribute.group(2) != null ? attribute.group(2) : attribute.group(3));
        String sFile = attributes.getProperty("File", "");
        if (sFile.contains("/") || sFile.contains("\\")) {
            reply(exchange, 400, "");
            return;
        }

        if (sCommand.equals("GetConfiguration")) {
            if (!Files.exists(m_folder.resolve(sFile))) {
                reply(exchange, 404, "");
                return;
            }
            reply(exchange, 200, XML_HEADER + "\n<DVR Platform='Hi3520'><GetConfigurationResponse File='" + sFile + "'><![CDATA["
                    + readFile(sFile) + "]]></GetConfigurationResponse></DVR>\n" + BOUNDARY + "\n");
        } else if (sCommand.equals("SetConfiguration")) {
            int nStart = sBody.indexOf("<![CDATA[");
            int nEnd = sBody.lastIndexOf("]]>");
            if (nStart < 0 || nEnd < nStart || sFile.isEmpty()) {
                reply(exchange, 400, "");
                return;
            }
            Files.write(m_folder.resolve(sFile), sBody.substring(nStart + 9, nEnd).getBytes(StandardCharsets.UTF_8));
            reply(exchange, 200, XML_HEADER + "\n<DVR Platform='Hi3520'><SetConfigurationResponse File='" + sFile + "' /></DVR>\n" + BOUNDARY + "\n");
        } else if (sCommand.equals("ClearTriggerStatus")) {
            synchronized (this) {
                Properties current = load();
                current.setProperty("vloss", "0");
                save(current);
            }
            reply(exchange, 200, XML_HEADER + "\n<DVR Platform='Hi3520'><ClearTriggerStatusResponse /></DVR>\n" + BOUNDARY + "\n");
        } else if (sCommand.equals("Reboot")) {
            reply(exchange, 200, XML_HEADER + "\n<DVR Platform='Hi3520'><RebootResponse /></DVR>\n" + BOUNDARY + "\n");
        } else if (sCommand.equals("GetRecordList")) {
            // This reply is read from its first line on.
            reply(exchange, 200, XML_HEADER + "\n" + recordList(state, Long.parseLong(attributes.getProperty("Begin")),
                    Long.parseLong(attributes.getProperty("End"))) + "\n" + BOUNDARY + "\n");
        } else {
            reply(exchange, 400, "");
        }
    }

    private static void reply(HttpExchange exchange, int nCode, String sBody) throws IOException {
        byte[] body = sBody.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml");
        exchange.sendResponseHeaders(nCode, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // -- replies built from the state -----------------------------------------------------------

    private static String status(Properties state) {
        StringBuilder sb = new StringBuilder("<DVR Platform='Hi3520'>\n");
        int nChannels = Integer.parseInt(state.getProperty("channels"));
        for (int count = 0; count < nChannels; count++)
            sb.append("<Trigger Event='VideoInput' ID='").append(count).append("' />\n");
        sb.append("<Trigger Event='VLOSS' Value='").append(state.getProperty("vloss")).append("' Status='")
                .append(state.getProperty("plugged")).append("' />\n");
        String sRecordingDisk = null;
        for (int nDisk = 1; state.getProperty("disk." + nDisk) != null; nDisk++) {
            // disk.N = capacity in bytes, available bytes, status (Record, Idle, ...)
            String[] disk = state.getProperty("disk." + nDisk).split(",");
            sb.append("<Trigger Event='Disk' ID='").append(nDisk).append("' Num='1' Capacity='").append(disk[0].trim())
                    .append("' Available='").append(disk[1].trim()).append("' Status='").append(disk[2].trim()).append("' />\n");
            if (sRecordingDisk == null && disk[2].trim().equals("Record"))
                sRecordingDisk = Integer.toString(nDisk);
        }
        if (sRecordingDisk != null) {
            // SMART attribute 194 keeps the drive temperature in the first of its six raw bytes.
            int nTemperature = Integer.parseInt(state.getProperty("temperature"));
            sb.append("<Trigger Event='SMART' ID='").append(sRecordingDisk).append("'><Attribute ID='194' RAW='")
                    .append(String.format("%02X0000000000", nTemperature & 0xff)).append("' /></Trigger>\n");
        }
        if (Boolean.parseBoolean(state.getProperty("writeerr", "false")))
            sb.append("<Trigger Event='WriteErr' />\n");
        return sb.append("</DVR>").toString();
    }

    private static String brief(Properties state) {
        return "<DVR Platform='Hi3520'>\n<Protocol Family='" + state.getProperty("protocol") + "' />\n"
                + "<Platform Version='" + state.getProperty("version") + "' Model='" + state.getProperty("model")
                + "' Board='" + state.getProperty("board") + "' UUID='" + state.getProperty("uuid")
                + "' Type='" + state.getProperty("type") + "' OEM='" + state.getProperty("oem")
                + "' KEY='" + state.getProperty("key") + "' />\n</DVR>";
    }

    // recorded = begin~end, ... in seconds since the epoch; a value of 0 or below counts back from now.
    private static String recordList(Properties state, long lBegin, long lEnd) {
        long lNow = System.currentTimeMillis() / 1000;
        StringBuilder sb = new StringBuilder("<DVR Platform='Hi3520'><GetRecordListResponse Type='Hour' Begin='")
                .append(lBegin).append("' End='").append(lEnd).append("'>");
        for (String sPeriod : state.getProperty("recorded", "").split(",")) {
            if (sPeriod.trim().isEmpty())
                continue;
            String[] period = sPeriod.trim().split("~");
            long lFrom = Long.parseLong(period[0].trim());
            long lTo = Long.parseLong(period[1].trim());
            lFrom = lFrom <= 0 ? lNow + lFrom : lFrom;
            lTo = lTo <= 0 ? lNow + lTo : lTo;
            if (lFrom < lEnd && lTo > lBegin)
                sb.append("<Item Begin='").append(Math.max(lFrom, lBegin)).append("' End='").append(Math.min(lTo, lEnd)).append("' />");
        }
        return sb.append("</GetRecordListResponse></DVR>").toString();
    }
}

// Stand-in for the recharge API that hands USSD jobs to the operator build's background executor
// (a server that commands other machines, so a plain stand-in), on 127.0.0.1. Run:
//   java stubs/RechargeApi.java <port> <token> <jobs-file>
// Each line of the jobs file is "code [simSlot]" and gets an id in order. GET /next hands out the
// next job, or 204 when none is left; POST /result prints the reported JSON on a line of its own.
// A missing or wrong bearer token gets 401.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Queue;

public class RechargeApi {

    public static void main(final String[] args) throws IOException {
        final String bearer = "Bearer " + args[1];
        final Queue<String> jobs = new ArrayDeque<>();
        for (String line : Files.readAllLines(Paths.get(args[2]))) {
            final String[] fields = line.trim().split("\\s+");
            if (fields[0].isEmpty()) continue;
            jobs.add("{\"id\":" + (jobs.size() + 1) + ",\"code\":\"" + fields[0] + "\""
                + (fields.length > 1 ? ",\"simSlot\":" + fields[1] : "") + "}");
        }

        // Without an executor of its own the server handles one exchange at a time.
        final HttpServer server = HttpServer.create(
            new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/next", exchange -> {
            if (!authorized(exchange, bearer)) return;
            final String job = jobs.poll();
            if (job == null) {
                exchange.sendResponseHeaders(204, -1);
            } else {
                final byte[] body = job.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.createContext("/result", exchange -> {
            if (!authorized(exchange, bearer)) return;
            System.out.println(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.out.println("recharge API listening on http://127.0.0.1:" + server.getAddress().getPort());
    }

    private static boolean authorized(final HttpExchange exchange, final String bearer) throws IOException {
        if (bearer.equals(exchange.getRequestHeaders().getFirst("Authorization"))) return true;
        exchange.sendResponseHeaders(401, -1);
        exchange.close();
        return false;
    }
}

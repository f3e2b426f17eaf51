package ru.cylenia.engine;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.sound.sampled.AudioFormat;

import ru.yandex.speechkit.internal.ToneCodec;

/**
 * Stand-in for the cloud HTTP TTS API (test code only): a server on 127.0.0.1 (any free port)
 * that answers /generate?text=... with MP3 (48 kHz mono, jump3r) of the text's ToneCodec tones,
 * and with 400 when the text is missing.
 */
public final class TtsServer {
    private static HttpServer server;
    /** The texts asked for, in order. */
    public static final List<String> texts = Collections.synchronizedList(new ArrayList<>());

    private TtsServer() {
    }

    /** Starts the server if none runs; returns its /generate address. */
    public static synchronized String start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/generate", TtsServer::generate);
            mp3(new byte[4800]); // loads the encoder now, so the first answer comes within Main's 6 s timeout
            server.start();
        }
        return url();
    }

    /** The /generate address, or null when no server runs. */
    public static synchronized String url() {
        return server == null ? null : "http://127.0.0.1:" + server.getAddress().getPort() + "/generate";
    }

    public static synchronized void stop() {
        if (server != null)
            server.stop(0);
        server = null;
    }

    static void generate(HttpExchange exchange) throws IOException {
        String text = null;
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&"))
            if (pair.startsWith("text="))
                text = URLDecoder.decode(pair.substring(5), StandardCharsets.UTF_8);
        boolean missing = text == null || text.isEmpty();
        if (!missing)
            texts.add(text);
        byte[] body = missing ? "text is missing".getBytes(StandardCharsets.UTF_8) : mp3(ToneCodec.encode(text, 48000));
        exchange.getResponseHeaders().set("Content-Type", missing ? "text/plain" : "audio/mpeg");
        exchange.sendResponseHeaders(missing ? 400 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static byte[] mp3(byte[] pcm) {
        LameEncoder encoder = new LameEncoder(new AudioFormat(48000f, 16, 1, true, false), 128,
                LameEncoder.CHANNEL_MODE_MONO, LameEncoder.QUALITY_MIDDLE, false);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[encoder.getMP3BufferSize()];
        for (int at = 0; at < pcm.length; at += encoder.getPCMBufferSize())
            out.write(buffer, 0, encoder.encodeBuffer(pcm, at, Math.min(encoder.getPCMBufferSize(), pcm.length - at), buffer));
        out.write(buffer, 0, encoder.encodeFinish(buffer));
        encoder.close();
        return out.toByteArray();
    }
}

// Stand-in for the servers the app talks to (RNZ, SomaFM, the radio stations): one small HTTP/1.1
// server on 127.0.0.1, run in-process by the start and the tests, on port 80 and 443 (TLS). The
// proxy setting -Dhttp.proxyHost=127.0.0.1 sends every plain-HTTP request to port 80 (fixed IP
// addresses included), the hosts file stubs/hosts points the app's host names here, and the trust
// store made by app/pom.xml lets HTTPS in. It answers from the files in stubs/data and makes
// the rest from them: playlists, programme pages, audio (a generated WAV tone, with ICY titles when
// asked), images and web pages. A plain socket server, as ExoPlayer reads `icy-metaint` by its case.
package zalneren.stubs

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyStore
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import java.util.zip.GZIPOutputStream
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread
import kotlin.math.PI
import kotlin.math.min
import kotlin.math.sin

object StandInServers {
  const val ICY_METAINT = 8192
  /** The length of RNZ's recordings (podcast episodes, news) and of every other (live) stream. */
  const val RECORDING_SECONDS = 5
  const val LIVE_SECONDS = 300

  /** stubs/ (system property stubs.dir, set by app/pom.xml and ./start). */
  val dir = File(System.getProperty("stubs.dir") ?: "../stubs")
  val data = File(dir, "data")

  /**
   * Starts the servers, once per JVM: the mark is a system property, which every Robolectric
   * sandbox shares. A port held by another process is reported and left to it.
   */
  @Synchronized
  fun start() {
    if (System.getProperty("stubs.servers") != null) return
    System.setProperty("stubs.servers", "started")
    listen(ServerSocket(), 80)
    // The default provider's context: Conscrypt inside Robolectric (a SunJSSE one gets resets).
    val keys = KeyStore.getInstance("PKCS12")
    val password = "stand-in".toCharArray()
    File(System.getProperty("stubs.keystore")).inputStream().use { keys.load(it, password) }
    val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
      .apply { init(keys, password) }.keyManagers
    val tls = SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
    listen(tls.serverSocketFactory.createServerSocket(), 443)
  }

  private fun listen(server: ServerSocket, port: Int) {
    server.reuseAddress = true
    try {
      server.bind(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port))
    } catch (e: BindException) {
      System.err.println("stand-in servers: port $port is taken, not served here ($e)")
      return
    }
    thread(isDaemon = true, name = "stand-in :$port") {
      while (true) {
        val socket = server.accept()
        thread(isDaemon = true, name = "stand-in :$port connection") {
          try {
            socket.use { answer(it, port) }
          } catch (e: Exception) {
            // the client went away
          }
        }
      }
    }
  }

  private class Reply(
    val status: String, val type: String, val body: ByteArray, val headers: List<String> = emptyList()
  )

  private fun answer(socket: Socket, port: Int) {
    val input = socket.getInputStream().buffered()
    val (method, target) = input.line().split(" ")
    val headers = generateSequence { input.line().takeIf { it.isNotEmpty() } }
      .associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
    val authority = headers["host"] ?: "localhost"
    val base = (if (port == 443) "https://" else "http://") + authority
    // A request sent through the proxy setting names the whole URL. A host name that the hosts file
    // does not hold stays unreachable: the lookup throws and the connection closes unanswered.
    if (target.startsWith("http")) InetAddress.getByName(authority.substringBefore(':'))
    val path = target.replace(Regex("^https?://[^/]*"), "").ifEmpty { "/" }.substringBefore('?')
    val reply = reply(authority.substringBefore(':'), base, path, headers, stream = ':' in authority)
    val out = socket.getOutputStream().buffered()
    val head = listOf("HTTP/1.1 ${reply.status}", "Content-Type: ${reply.type}", "Connection: close") +
      reply.headers
    out.write((head.joinToString("\r\n") + "\r\n\r\n").toByteArray())
    if (method != "HEAD") out.write(reply.body)
    out.flush()
  }

  private fun InputStream.line(): String {
    val line = ByteArrayOutputStream()
    while (true) {
      val b = read()
      if (b == -1 || b == '\n'.code) return line.toString("ISO-8859-1").trimEnd('\r')
      line.write(b)
    }
  }

  /** [stream]: the URL names a port of its own, as a station's stream server does; any path there is audio. */
  private fun reply(host: String, base: String, path: String, headers: Map<String, String>, stream: Boolean): Reply {
    val extension = path.substringAfterLast('/').substringAfterLast('.', "").lowercase()
    val name = path.substringAfterLast('/').substringBeforeLast('.')
    return when {
      path.startsWith("/missing") -> notFound()
      path == "/podcasts.json.gz" -> ok("application/gzip", gzip(File(data, "podcasts.json").readBytes()))
      path.startsWith("/podcasts/") && extension == "rss" -> file("application/rss+xml", "$name.xml")
      path.startsWith("/feeds/") && extension == "xml" -> file("application/rss+xml", "$name.xml")
      path.startsWith("/audio/programme/") -> programme(name)
      path == "/channels.json" -> file("application/json", "channels.json")
      extension == "pls" -> ok("audio/x-scpls", "[playlist]\nNumberOfEntries=1\nFile1=$base${path.dropLast(4)}\nTitle1=$name\nLength1=-1\nVersion=2\n".toByteArray())
      extension == "m3u" -> ok("audio/x-mpegurl", "#EXTM3U\n$base${path.dropLast(4)}\n".toByteArray())
      extension in listOf("png", "jpg", "jpeg", "gif") -> ok("image/png", png)
      extension == "css" -> ok("text/css", "body { font-family: sans-serif; }\n".toByteArray())
      extension == "js" -> ok("application/javascript", "document.title = document.title;\n".toByteArray())
      extension in listOf("mp3", "aac", "oga", "ogg", "opus", "flac", "wav") -> audio(host, path, headers)
      (path.endsWith("/") && !stream) || host == "www.rnz.co.nz" -> ok("text/html; charset=utf-8", page(host, path))
      extension.isEmpty() -> audio(host, path, headers)
      else -> notFound()
    }
  }

  /** As a real server's answer, it carries a Date, which caches revalidate with. */
  private fun ok(type: String, body: ByteArray) = Reply("200 OK", type, body,
    listOf("Content-Length: ${body.size}", "Date: " + DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC))))

  private fun notFound() = Reply("404 Not Found", "text/plain", "Not Found\n".toByteArray(), listOf("Content-Length: 10"))

  private fun file(type: String, name: String) = File(data, name).let { if (it.isFile) ok(type, it.readBytes()) else notFound() }

  private fun gzip(bytes: ByteArray) = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(bytes) } }.toByteArray()

  /** The <item>s of every feed in stubs/data, as they are written (XML-escaped, so also HTML-safe). */
  private fun feedItems(): List<Pair<String, String>> =
    data.listFiles { f -> f.name.endsWith(".xml") }!!.sorted().flatMap { feed ->
      val text = feed.readText()
      Regex("<item>(.*?)</item>", RegexOption.DOT_MATCHES_ALL).findAll(text).map { text to it.groupValues[1] }.toList()
    }

  private fun String.tag(name: String) = Regex("<$name>(.*?)</$name>", RegexOption.DOT_MATCHES_ALL).find(this)?.groupValues?.get(1)?.trim()

  /** The audio page of the feed item whose link holds [id]: og: meta tags and a link to its audio. */
  private fun programme(id: String): Reply {
    val (feed, item) = feedItems().firstOrNull { (_, item) -> item.tag("link")?.split('/')?.contains(id) == true }
      ?: return notFound()
    val image = feed.substringBefore("<item>").tag("url")
    val audio = Regex("<enclosure url=\"([^\"]+)\"").find(item)!!.groupValues[1]
    val html = """
      |<!DOCTYPE html>
      |<html><head><title>${item.tag("title")} | RNZ</title>
      |<meta property="og:title" content="${item.tag("title")}">
      |<meta property="og:description" content="${item.tag("description")}">
      |${if (image != null) "<meta property=\"og:image\" content=\"$image\">" else ""}
      |</head><body><h1>${item.tag("title")}</h1><p>${item.tag("description")}</p>
      |<a href="$audio">Download</a></body></html>
      |""".trimMargin()
    return ok("text/html; charset=utf-8", html.toByteArray())
  }

  private fun page(host: String, path: String) = """
    |<!DOCTYPE html>
    |<html><head><title>$host</title>
    |<link rel="stylesheet" href="/x/application-123.css"><script src="/x/application-123.js"></script>
    |</head><body><h1>$host</h1><p>Stand-in page for $path</p><a href="/news">News</a></body></html>
    |""".trimMargin().toByteArray()

  /** [seconds] of 440 Hz as a WAV file, PCM 16-bit 8 kHz mono. */
  fun wav(seconds: Int): ByteArray {
    val rate = 8000
    val samples = rate * seconds
    val b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
    b.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray())
      .putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
      .put("data".toByteArray()).putInt(samples * 2)
    for (i in 0 until samples) b.putShort((sin(2 * PI * 440 * i / rate) * 8000).toInt().toShort())
    return b.array()
  }

  /** The ICY StreamTitle of a stream: made from the last part of its path. */
  fun icyTitle(path: String) = "Now playing on " + path.substringAfterLast('/').substringBeforeLast('.')

  /**
   * The tone, or the part a Range header asks for. A live stream asked for `Icy-MetaData: 1` puts a
   * StreamTitle block after every ICY_METAINT bytes of audio (and leaves the length to the end of
   * the connection).
   */
  private fun audio(host: String, path: String, headers: Map<String, String>): Reply {
    val wav = if (host == "www.rnz.co.nz") recording else live
    val range = headers["range"]?.let { Regex("bytes=(\\d+)-(\\d*)").find(it) }?.groupValues
    val from = range?.get(1)?.toInt() ?: 0
    if (from >= wav.size) return Reply("416 Range Not Satisfiable", "text/plain", ByteArray(0), listOf("Content-Range: bytes */${wav.size}"))
    val to = min(range?.get(2)?.toIntOrNull() ?: (wav.size - 1), wav.size - 1)
    val body = wav.copyOfRange(from, to + 1)
    val status = if (range != null) "206 Partial Content" else "200 OK"
    if (headers["icy-metadata"] != "1" || wav === recording)
      return Reply(status, "audio/wav", body, listOfNotNull("Content-Length: ${body.size}", range?.let { "Content-Range: bytes $from-$to/${wav.size}" }))
    val meta = "StreamTitle='${icyTitle(path)}';".toByteArray()
    val blocks = (meta.size + 15) / 16
    val out = ByteArrayOutputStream()
    for (start in body.indices step ICY_METAINT) {
      val n = min(ICY_METAINT, body.size - start)
      out.write(body, start, n)
      if (n == ICY_METAINT) out.write(byteArrayOf(blocks.toByte()) + meta.copyOf(blocks * 16))
    }
    return Reply(status, "audio/wav", out.toByteArray(), listOf("icy-metaint: $ICY_METAINT", "icy-name: ${path.substringAfterLast('/')}"))
  }

  private val recording by lazy { wav(RECORDING_SECONDS) }
  private val live by lazy { wav(LIVE_SECONDS) }

  /** A 16×16 PNG of one colour. */
  val png: ByteArray by lazy {
    fun chunk(out: OutputStream, type: String, data: ByteArray) {
      val body = type.toByteArray() + data
      out.write(ByteBuffer.allocate(4).putInt(data.size).array() + body)
      out.write(ByteBuffer.allocate(4).putInt(CRC32().apply { update(body) }.value.toInt()).array())
    }
    val pixels = ByteArrayOutputStream()
    DeflaterOutputStream(pixels).use { z -> repeat(16) { z.write(byteArrayOf(0) + ByteArray(48) { i -> listOf(0x33, 0x66, 0x99)[i % 3].toByte() }) } }
    ByteArrayOutputStream().also { out ->
      out.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
      chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(16).putInt(16).put(8).put(2).put(0).put(0).put(0).array())
      chunk(out, "IDAT", pixels.toByteArray())
      chunk(out, "IEND", ByteArray(0))
    }.toByteArray()
  }
}

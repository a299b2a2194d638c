package scouter.server.geoip2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes a MaxMind DB file (the GeoIP2 format) for tests: an IPv4 search tree with one network,
 * 16 zero bytes, the data section holding that network's record, then the metadata marker and
 * the metadata. No package ships a small city database.
 */
public class MmdbTestFile {

	public static File write(File file, String network, int prefixLength, Map<String, Object> record) throws IOException {
		long net = IPUtil.Ip4ToLong(network);
		int nodeCount = prefixLength;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Node i follows bit i of the network; its other record, nodeCount, means "no data". The
		// last node points at the data section's offset 0, written as nodeCount + 16 + offset.
		for (int i = 0; i < nodeCount; i++) {
			int next = i + 1 < nodeCount ? i + 1 : nodeCount + 16;
			boolean one = ((net >> (31 - i)) & 1) == 1;
			for (int rec : one ? new int[] { nodeCount, next } : new int[] { next, nodeCount }) {
				out.write(new byte[] { (byte) (rec >> 16), (byte) (rec >> 8), (byte) rec });
			}
		}
		out.write(new byte[16]);
		encode(out, record);
		out.write(new byte[] { (byte) 0xAB, (byte) 0xCD, (byte) 0xEF });
		out.write("MaxMind.com".getBytes(StandardCharsets.US_ASCII));
		Map<String, Object> meta = new LinkedHashMap<>();
		meta.put("node_count", nodeCount);
		meta.put("record_size", 24);
		meta.put("ip_version", 4);
		meta.put("database_type", "GeoLite2-City");
		meta.put("languages", Arrays.asList("en"));
		meta.put("binary_format_major_version", 2);
		meta.put("binary_format_minor_version", 0);
		meta.put("build_epoch", (int) (System.currentTimeMillis() / 1000));
		meta.put("description", new LinkedHashMap<String, Object>());
		encode(out, meta);
		Files.write(file.toPath(), out.toByteArray());
		return file;
	}

	/** Control byte: type in the top 3 bits, size in the low 5 (all sizes here are under 29). */
	private static void encode(ByteArrayOutputStream out, Object v) throws IOException {
		if (v instanceof Map) {
			Map<?, ?> m = (Map<?, ?>) v;
			out.write(7 << 5 | m.size());
			for (Map.Entry<?, ?> e : m.entrySet()) {
				encode(out, e.getKey());
				encode(out, e.getValue());
			}
		} else if (v instanceof List) {
			List<?> l = (List<?>) v;
			out.write(l.size()); // extended type: array is 11, written as 11 - 7
			out.write(11 - 7);
			for (Object o : l) {
				encode(out, o);
			}
		} else if (v instanceof String) {
			byte[] b = ((String) v).getBytes(StandardCharsets.UTF_8);
			out.write(2 << 5 | b.length);
			out.write(b);
		} else if (v instanceof Double) {
			out.write(3 << 5 | 8);
			out.write(ByteBuffer.allocate(8).putDouble((Double) v).array());
		} else {
			out.write(6 << 5 | 4); // uint32
			out.write(ByteBuffer.allocate(4).putInt((Integer) v).array());
		}
	}
}

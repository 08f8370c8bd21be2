package unnamed;

import java.util.Arrays;

/**
 * 通用数据包验证工具
 * 根据上下文判断数据包是否为 ECHO 回复
 */
public abstract class PacketCodec {

	/**
	 * 根据上下文判断数据包是否为ECHO回复
	 *
	 * @param buffer 接收到的数据包
	 * @param len 数据长度
	 * @param isIPv6 是否为IPv6包，用于判断类型字段
	 * @param originalPacket 原始发送的数据包
	 * @return true表示是ECHO回复，false表示是ECHO请求等其他类型
	 */
	public static boolean isValidPacket(byte[] buffer, int len, boolean isIPv6, byte[] originalPacket) {
		// 基本长度检查
		if (len != originalPacket.length || len < 8) {
			return false;
		}

		// 1. Type字段检查
		int expectedType = (isIPv6) ? 129 : 0;
		// An echo reply is required: type 0 for ICMPv4, 129 for ICMPv6; an echo request of the
		// same bytes fails here.
		if ((buffer[0]&255) != expectedType) {
			return false;
		}

		// 2. Code字段检查（ICMPv4和ICMPv6都应该是0）
		if (buffer[1] != 0) {
			return false;
		}

		// 3. Sequence Number 检查
		if (buffer[6] != originalPacket[6] || buffer[7] != originalPacket[7]) {
			return false;
		}

		// 4. 数据部分检查
		byte[] receivedData = Arrays.copyOfRange(buffer, 8, len);
		byte[] originalData = Arrays.copyOfRange(originalPacket, 8, originalPacket.length);
		if (!Arrays.equals(receivedData, originalData)) {
			return false;
		}

		return true;
	}

	/**
	 * 构建ICMP数据包
	 */
	public static byte[] buildPacket(boolean isIPv6, int sequenceNumber, byte[] data) {
		// The header is 8 bytes; code and identifier bytes stay zero.
		byte[] packet = new byte[8 + data.length];

		// Type field
		packet[0] = (byte) (isIPv6 ? 128 : 8);

		// The sequence is stored big-endian from its low 16 bits; 300 gives bytes 0x01 0x2C.
		packet[6] = (byte) (sequenceNumber >>> 8);
		packet[7] = (byte) sequenceNumber;

		System.arraycopy(data, 0, packet, 8, data.length);

		// Calculate checksum (IPv4 only)
		if (!isIPv6) {
			// ICMPv6 checksums cover an IP pseudo-header, so only ICMPv4 gets one here.
			int checksum = 0;
			// The sum runs over 16-bit big-endian words with the checksum field still zero; an odd
			// last byte counts as the high byte of a word.
			for (int i = 0; i < packet.length; i += 2) {
				checksum += (packet[i] & 0xFF) << 8;
				if (i + 1 < packet.length) {
					checksum += packet[i + 1] & 0xFF;
				}
			}

			// Add carry
			while ((checksum >>> 16) != 0) {
				// Carries are folded back in until the sum fits in 16 bits.
				checksum = (checksum & 0xFFFF) + (checksum >>> 16);
			}

			checksum = ~checksum & 0xFFFF;
			packet[2] = (byte) (checksum >>> 8);
			packet[3] = (byte) checksum;
		}

		return packet;
	}
}

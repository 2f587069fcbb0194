/*
 * Appends log lines into a plain StringBuilder block, tracking their UTF-8 byte count in size and
 * whether any line contains "ANR in ". Once the block reaches BLOCK_SIZE characters it is deflated
 * into chunks and cleared. unzip inflates the chunks in order and then appends the pending block,
 * so the text comes back in its original order. All state-changing methods synchronize on the
 * instance.
 */
package com.dalnorix.tianwei.sdk.bo;

import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Line buffer whose limit counts the plain text bytes. Lines gather in a small plain block that is
 * deflated into a chunk once it fills, so a copy can share the finished chunks.
 */
public class BufferStringImpl extends BufferBase
{
	private static final Charset UTF_8 = Charset.forName("UTF-8");
	private static final int BLOCK_SIZE = 16 * 1024;

	private final int maxSize;
	private ArrayList<byte[]> chunks = new ArrayList<byte[]>();
	private StringBuilder block = new StringBuilder();
	private long size;
	private boolean needANR;

	public BufferStringImpl(int maxSize) {
		this.maxSize = maxSize;
	}

	@Override
	public boolean isOver(String line) {
		// The +1 is the newline that addAndZip adds: with maxSize 1000 and size 990, a 10-byte
		// line gives 1001 and is over. addAndZip itself never checks the limit.
		return size + line.getBytes(UTF_8).length + 1 > maxSize;
	}

	@Override
	public synchronized boolean addAndZip(String line) {
		block.append(line).append('\n');
		size += line.getBytes(UTF_8).length + 1;
		if (line.contains("ANR in ")) {
			needANR = true;
		}
		// The threshold counts chars, not bytes, so a block of multi-byte text holds more than 16
		// KB of UTF-8 when deflated.
		if (block.length() >= BLOCK_SIZE) {
			chunks.add(deflate(block.toString().getBytes(UTF_8)));
			block.setLength(0);
		}
		return true;
	}

	@Override
	public synchronized void reset() {
		chunks = new ArrayList<byte[]>();
		block.setLength(0);
		size = 0;
		needANR = false;
	}

	@Override
	public synchronized BufferBase copy() {
		BufferStringImpl copy = new BufferStringImpl(maxSize);
		// Chunk arrays are never modified after being added, so the copy shares them; its own list
		// and block keep later appends apart.
		copy.chunks.addAll(chunks);
		copy.block.append(block);
		copy.size = size;
		copy.needANR = needANR;
		return copy;
	}

	@Override
	public synchronized Pair<ByteArrayOutputStream, Boolean> unzip() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			for (byte[] chunk : chunks) {
				out.write(inflate(chunk));
			}
			out.write(block.toString().getBytes(UTF_8));
		} catch (IOException e) {
			e.printStackTrace();
		}
		return new Pair<ByteArrayOutputStream, Boolean>(out, needANR);
	}

	private static byte[] deflate(byte[] data) {
		Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
		deflater.setInput(data);
		deflater.finish();
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length / 4 + 16);
		byte[] buf = new byte[4096];
		while (!deflater.finished()) {
			out.write(buf, 0, deflater.deflate(buf));
		}
		deflater.end();
		return out.toByteArray();
	}

	private static byte[] inflate(byte[] data) throws IOException {
		Inflater inflater = new Inflater();
		inflater.setInput(data);
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 4);
		byte[] buf = new byte[4096];
		try {
			while (!inflater.finished()) {
				int len = inflater.inflate(buf);
				// Without this check, truncated input or input needing a dictionary would return 0
				// forever and loop endlessly.
				if (len == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
					break;
				}
				out.write(buf, 0, len);
			}
		} catch (DataFormatException e) {
			// unzip catches this and keeps whatever text was written before the bad chunk.
			throw new IOException(e);
		} finally {
			inflater.end();
		}
		return out.toByteArray();
	}
}

// Local stand-in for the Dropbox Core SDK v1 (not the SDK): only the members this app calls.
package com.dropbox.client2;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxPartialFileException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.Session;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Keeps the account's files in a folder on this machine: the system property "dropbox.stub.root",
 * by default "dropbox" under java.io.tmpdir. A remote path such as "/Dropbox/x/backupinfo.xml" is
 * that path under the folder. The quota is the property "dropbox.stub.quota" in bytes (default
 * 2 GiB); the used space is the folder's size.
 */
public class DropboxAPI<SESS_T extends Session>
{
	public static class Entry
	{
		public boolean		isDir;
		public List<Entry>	contents;
		String				path;

		public String fileName()
		{
			return new File(path).getName();
		}
	}

	public static class Account
	{
		public String	displayName;
		public long		quota;
		public long		quotaNormal;
		public long		quotaShared;
	}

	public interface UploadRequest
	{
		public void abort();

		public Entry upload() throws DropboxException;
	}

	private final SESS_T	session;

	public DropboxAPI(SESS_T session)
	{
		this.session = session;
	}

	public SESS_T getSession()
	{
		return session;
	}

	private static File root()
	{
		return new File(System.getProperty("dropbox.stub.root",
				new File(System.getProperty("java.io.tmpdir"), "dropbox").getPath()));
	}

	private File local(String path) throws DropboxException
	{
		if (!session.isLinked())
			throw new DropboxUnlinkedException();
		return new File(root(), path);
	}

	private File existing(String path) throws DropboxException
	{
		File f = local(path);
		if (!f.exists())
			throw new DropboxServerException("Path '" + path + "' not found");
		return f;
	}

	private static Entry entry(String path, File f)
	{
		Entry e = new Entry();
		e.path = path;
		e.isDir = f.isDirectory();
		return e;
	}

	/**
	 * Lists the folder's children, sorted by name, when list is true; at most fileLimit of them.
	 */
	public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev) throws DropboxException
	{
		File f = existing(path);
		Entry e = entry(path, f);
		if (list && e.isDir)
		{
			String[] names = f.list();
			Arrays.sort(names);
			e.contents = new ArrayList<Entry>();
			for (int i = 0; i < names.length && i < fileLimit; i++)
				e.contents.add(entry((path.endsWith("/") ? path : path + "/") + names[i], new File(f, names[i])));
		}
		return e;
	}

	/**
	 * Writes the file to os. If the listener closes os, the next write fails and the download
	 * stops with DropboxPartialFileException.
	 */
	public void getFile(String path, String rev, OutputStream os, ProgressListener listener) throws DropboxException
	{
		File f = existing(path);
		if (f.isDirectory())
			throw new DropboxServerException("Path '" + path + "' is a folder");
		InputStream in = null;
		try
		{
			in = new FileInputStream(f);
			copy(in, os, f.length(), listener, null);
		} catch (IOException e)
		{
			throw new DropboxIOException(e);
		} finally
		{
			close(in);
		}
	}

	public void delete(String path) throws DropboxException
	{
		File f = existing(path);
		if (!deleteTree(f))
			throw new DropboxIOException(new IOException("can't delete " + f));
	}

	public Account accountInfo() throws DropboxException
	{
		File root = local("/");
		Account a = new Account();
		a.displayName = "Local folder " + root.getAbsolutePath();
		a.quota = Long.getLong("dropbox.stub.quota", 2L << 30);
		a.quotaNormal = size(root);
		a.quotaShared = 0;
		return a;
	}

	/**
	 * The file is written beside its place and moved there when complete, so an aborted upload
	 * leaves an earlier file as it was.
	 */
	public UploadRequest putFileOverwriteRequest(String path, InputStream is, long length, ProgressListener listener)
			throws DropboxException
	{
		return new LocalUpload(path, local(path), is, length, listener);
	}

	private static class LocalUpload implements UploadRequest
	{
		final String			path;
		final File				target;
		final InputStream		in;
		final long				length;
		final ProgressListener	listener;
		volatile boolean		aborted	= false;

		LocalUpload(String path, File target, InputStream in, long length, ProgressListener listener)
		{
			this.path = path;
			this.target = target;
			this.in = in;
			this.length = length;
			this.listener = listener;
		}

		@Override
		public void abort()
		{
			aborted = true;
		}

		@Override
		public Entry upload() throws DropboxException
		{
			File part = new File(target.getPath() + ".part");
			OutputStream out = null;
			try
			{
				target.getParentFile().mkdirs();
				out = new FileOutputStream(part);
				copy(in, out, length, listener, this);
				out.close();
				out = null;
				if (!part.renameTo(target))
					throw new IOException("can't write " + target);
			} catch (IOException e)
			{
				throw new DropboxIOException(e);
			} finally
			{
				close(out);
				part.delete();
			}
			return entry(path, target);
		}
	}

	/**
	 * Copies up to total bytes. For a download (upload null) a failed write means the receiver
	 * closed the stream: a partial file. An aborted upload stops after the block it is in.
	 */
	private static void copy(InputStream in, OutputStream out, long total, ProgressListener listener,
			LocalUpload upload) throws DropboxException, IOException
	{
		byte[] buf = new byte[4096];
		long done = 0;
		long last = 0;
		int n;
		while (done < total && (n = in.read(buf, 0, (int) Math.min(buf.length, total - done))) > 0)
		{
			try
			{
				out.write(buf, 0, n);
			} catch (IOException e)
			{
				if (upload != null)
					throw e;
				throw new DropboxPartialFileException(done);
			}
			done += n;
			long now = System.currentTimeMillis();
			if (listener != null && now - last >= listener.progressInterval())
			{
				last = now;
				listener.onProgress(done, total);
			}
			if (upload != null && upload.aborted)
				throw new DropboxPartialFileException(done);
		}
	}

	private static void close(Closeable c)
	{
		if (c != null)
		{
			try
			{
				c.close();
			} catch (IOException e)
			{
				// nothing more to do with it
			}
		}
	}

	private static boolean deleteTree(File f)
	{
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				deleteTree(c);
		return f.delete();
	}

	private static long size(File f)
	{
		File[] children = f.listFiles();
		if (children == null)
			return f.length();
		long sum = 0;
		for (File c : children)
			sum += size(c);
		return sum;
	}
}

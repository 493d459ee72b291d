/*
 * Stores a string in a file under the app's files directory and reads it back. Writing
 * DES-encrypts the string with the key from UtilsUUID.getClientPaswd and hex-encodes the result;
 * load reverses both steps. If a write fails, the encrypted text goes to SpUtil's config instead,
 * and load reads that config when the file read fails. The path helpers build directories under
 * the internal or external files and cache directories with mkdirs. The instance methods delete a
 * single file or a whole directory tree, children before their parent.
 */
package com.mivenex.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class UtilsFile {
	/**
	 * Shared key, overwritten by every save, clear and load call before it is used.
	 */
	protected static String password;
	/**
	 * 保存文件
	 */
	public static void save(String str, String dirName, String fileName) {
		if (!Utils.canWrite())
			return;
		password = UtilsUUID.getClientPaswd();
		// encrypt returns null on any failure; the getBytes call below then throws and the second
		// catch runs.
		str = encrypt(str, password);
		// 获取文件根目录
		String path = getPath(dirName);
		// 创建多级目录
		try {
			new File(path).mkdirs();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// 使用工具类，创建指定文件名的文件
			File file = new File(path, fileName);
			// FileOutputStream truncates an existing file, so each call replaces the previous
			// content.
			FileOutputStream fos = new FileOutputStream(file);
			// 将字符串转换成字节数组
			byte[] bytes = str.getBytes();
			fos.write(bytes);
			fos.flush();
			fos.close();
		} catch (IOException e) {
			SpUtil.getInstance().setConfig(str);
			e.printStackTrace();
		} catch (Exception e) {
			SpUtil.getInstance().setConfig(str);
			e.printStackTrace();
		}
	}
	/**
	 * 保存文件
	 */
	public static void clear(String str, String dirName, String fileName) {
		// Same steps as save, but without the Utils.canWrite() check.
		password = UtilsUUID.getClientPaswd();
		str = encrypt(str, password);
		// 获取文件根目录
		String path = getPath(dirName);
		// 创建多级目录
		try {
			new File(path).mkdirs();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// 使用工具类，创建指定文件名的文件
			File file = new File(path, fileName);
			FileOutputStream fos = new FileOutputStream(file);
			// 将字符串转换成字节数组
			byte[] bytes = str.getBytes();
			fos.write(bytes);
			fos.flush();
			fos.close();
		} catch (IOException e) {
			SpUtil.getInstance().setConfig(str);
			e.printStackTrace();
		} catch (Exception e) {
			SpUtil.getInstance().setConfig(str);
			e.printStackTrace();
		}
	}
	/**
	 * 读取文件
	 */
	public static String load(String dirName, String fileName) {
		String strResult = "";
		String path = getPath(dirName);
		password = UtilsUUID.getClientPaswd();
		if (Utils.canWrite()) {
			String line = "";
			try {
				File file = new File(path, fileName);
				BufferedReader bf = new BufferedReader(new FileReader(file));
				// Only the first line is read; the stored text is a single hex line with no line
				// breaks.
				line = bf.readLine();
				bf.close();
			} catch (Exception e) {
				line = SpUtil.getInstance().getConfig();
				e.printStackTrace();
			}
			if (line != null) {
				try {
					// For an empty line decrypt returns one zero byte, which becomes a
					// one-character string, so the "{}" default below does not replace it.
					byte[] data = decrypt(line, password);
					strResult = new String(data);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// Reached with an empty result when canWrite is false, the line is null or decryption
		// threw.
		if (strResult.isEmpty())
			strResult = "{}";
		return strResult;
	}
	/**
	 * Returns filesDir + "/" + dirName + "/", for example ".../files/cfg/" for "cfg", or "" when
	 * there is no files directory. The external-directory fallback runs only if mkdirs throws, not
	 * when it merely returns false.
	 */
	public static String getPath(String dirName) {
		File file = MyApplication.getInstance().getFilesDir();
		if (file == null)
			return "";
		String strPath = "";
		strPath = file.getAbsolutePath() + "/" + dirName;
		try {
			new File(strPath).mkdirs();
		} catch (Exception e) {
			e.printStackTrace();
			file = MyApplication.getInstance().getExternalFilesDir(null);
			strPath = file.getAbsolutePath() + "/" + Distribute.getDistribute();
			try {
				new File(strPath).mkdirs();
			} catch (Exception ee) {
				e.printStackTrace();
			}
		}
		return strPath +"/";
	}
	/**
	 * Same pattern as getPath, using the internal cache directory with a trailing slash; if mkdirs
	 * throws, getCatchPath2 is used instead.
	 */
	public static String getCatchPath(String dirName) {
		String strPath = MyApplication.getInstance().getCacheDir()
				.getAbsolutePath() + "/" + dirName;
		try {
			new File(strPath).mkdirs();
		} catch (Exception e) {
			e.printStackTrace();
			return getCatchPath2(dirName);
		}
		return strPath +"/";
	}
	/**
	 * Unlike getCatchPath, the returned path has no trailing separator.
	 */
	public static String getCatchPath2(String dirName) {
		String strPath = MyApplication.getInstance().getExternalCacheDir()
				.getAbsolutePath() + "/" + dirName;
		try {
			new File(strPath).mkdirs();
		} catch (Exception e) {
			e.printStackTrace();
			strPath = MyApplication.getInstance().getCacheDir()
					.getAbsolutePath() + "/" + Distribute.getDistribute();
			try {
				new File(strPath).mkdirs();
			} catch (Exception ee) {
				ee.printStackTrace();
			}
		}
		return strPath;
	}
	/**
	 * Fixed "down" folder in the internal cache directory, returned without a trailing separator.
	 */
	public static String getDownPath(){
		String strPath = MyApplication.getInstance().getCacheDir()
				.getAbsolutePath() + "/" + "down";
		try {
			new File(strPath).mkdirs();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return strPath;
	}

	/**
	 * 根据路径删除指定的目录或文件
	 * @param sPath  要删除的目录或文件
	 * @return 删除成功返回 true，否则返回 false。
	 */
	public boolean DeleteFolder(String sPath) {
		// Returns false for a missing path; otherwise dispatches on whether the path is a file or
		// a directory.
		boolean flag = false;
		File file = new File(sPath);
		// 判断目录或文件是否存在
		if (!file.exists()) {  // 不存在返回 false
			return flag;
		} else {
			// 判断是否为文件
			if (file.isFile()) {  // 为文件时调用删除文件方法
				return deleteFile(sPath);
			} else {  // 为目录时调用删除目录方法
				return deleteDirectory(sPath);
			}
		}
	}
	/** 删除单个文件
	 * @param   sPath    被删除文件的文件名
	 * @return 单个文件删除成功返回true，否则返回false
	 */
	public  boolean deleteFile(String sPath) {
		boolean flag = false;
		File file = new File(sPath);
		// 路径为文件且不为空则进行删除
		if (file.isFile() && file.exists()) {
			flag = file.delete();
		}
		return flag;
	}

	/** 删除目录（文件夹）以及目录下的文件
	 * @param sPath 被删除目录的文件路径
	 * @return  目录删除成功返回true，否则返回false
	 */
	public  boolean deleteDirectory(String sPath) {
		//	如果sPath不以文件分隔符结尾，自动添加文件分隔符
		if (!sPath.endsWith(File.separator)) {
			sPath = sPath + File.separator;
		}
		File dirFile = new File(sPath);
		//	如果dir对应的文件不存在，或者不是一个目录，则退出
		if (!dirFile.exists() || !dirFile.isDirectory()) {
			return false;
		}
		boolean flag = true;
		//	删除文件夹下的所有文件(包括子目录)
		File[] files = dirFile.listFiles();
		// Children are removed first because File.delete cannot remove a non-empty directory.
		for (int i = 0; i < files.length; i++) {
			//	删除子文件
			if (files[i].isFile()) {
				flag = deleteFile(files[i].getAbsolutePath());
				// Stops at the first failure, leaving the remaining entries and the directory
				// itself in place.
				if (!flag) break;
			} //	删除子目录
			else {
				flag = deleteDirectory(files[i].getAbsolutePath());
				if (!flag) break;
			}
		}
		if (!flag) return false;
		//	删除当前目录
		if (dirFile.delete()) {
			return true;
		} else {
			return false;
		}
	}

	public static String encrypt(String srcData, String key) {

		try {
			byte[] srcBuff = srcData.getBytes();

			// DES算法要求有一个可信任的随机数源
			SecureRandom sr = new SecureRandom();
			// DESKeySpec uses the first 8 bytes of the key and throws for a shorter key; that
			// exception is caught below and null is returned.
			DESKeySpec dks = new DESKeySpec(key.getBytes());
			// 创建一个密匙工厂，然后用它把DESKeySpec转换成
			// 一个SecretKey对象
			SecretKeyFactory keyFactory = SecretKeyFactory
					.getInstance("DES");
			SecretKey securekey = keyFactory.generateSecret(dks);
			// Cipher对象实际完成加密操作
			Cipher cipher = Cipher.getInstance("DES");
			// 用密匙初始化Cipher对象
			cipher.init(Cipher.ENCRYPT_MODE, securekey, sr);
			// 现在，获取数据并加密
			byte[] dstBuff = cipher.doFinal(srcBuff);

			// Each cipher byte becomes two hex characters.
			return bytesToHexString(dstBuff);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Mirror of encrypt, but it lets exceptions reach the caller; null or empty input yields a
	 * one-byte zero array.
	 */
	public static byte[] decrypt(String srcData, String key)
			throws Exception {
		if (srcData == null || key == null || srcData.isEmpty()) {
			return new byte[1];
		}
		// The length is halved with integer division, so a trailing odd character is ignored.
		byte[] srcBuff = hexStringToBytes(srcData);
		// DES算法要求有一个可信任的随机数源
		SecureRandom sr = new SecureRandom();
		DESKeySpec dks = new DESKeySpec(key.getBytes());
		// 创建一个密匙工厂，然后用它把DESKeySpec转换成
		// 一个SecretKey对象
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
		SecretKey securekey = keyFactory.generateSecret(dks);
		// Cipher对象实际完成解密操作
		Cipher cipher = Cipher.getInstance("DES");
		// 用密匙初始化Cipher对象
		cipher.init(Cipher.DECRYPT_MODE, securekey, sr);
		// 现在，获取数据并解密
		byte[] dstBuff = cipher.doFinal(srcBuff);

		return dstBuff;
	}

	/**
	 * 字节数组转成16进制字符串
	 */
	public static String bytesToHexString(byte[] b) {
		// Worked values: byte -1 gives v = 255 and "ff"; byte 10 gives "a", which is padded to
		// "0a". The output is lowercase.
		StringBuilder stringBuilder = new StringBuilder("");
		if (b == null || b.length <= 0) {
			return null;
		}
		for (int i = 0; i < b.length; i++) {
			int v = b[i] & 0xFF;
			String hv = Integer.toHexString(v);
			if (hv.length() < 2) {
				stringBuilder.append(0);
			}
			stringBuilder.append(hv);
		}
		return stringBuilder.toString();
	}

	/**
	 * 16进制字符串转成字节数组
	 *
	 * @return byte[]
	 */
	public static byte[] hexStringToBytes(String hexString) {
		if (hexString == null || hexString.equals("")) {
			return null;
		}
		// Uppercasing makes the lowercase output of bytesToHexString match the lookup table in
		// charToByte.
		hexString = hexString.toUpperCase();
		int length = hexString.length() / 2;
		char[] hexChars = hexString.toCharArray();
		byte[] d = new byte[length];
		for (int i = 0; i < length; i++) {
			int pos = i * 2;
			// High nibble, then low nibble: "0A" gives 0 << 4 | 10 = 10.
			d[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
		}
		return d;
	}

	/**
	 * Convert char to byte
	 */
	private static byte charToByte(char c) {
		// A character outside the table gives indexOf -1, which becomes byte 0xFF and sets every
		// bit when ORed in.
		return (byte) "0123456789ABCDEF".indexOf(c);
	}

}

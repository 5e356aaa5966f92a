import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class FileControl {
	/**
	 * Accumulator shared by collectFiles and listFiles. It holds full paths (directory plus entry
	 * name) only between the two steps of one listFiles call.
	 */
	private Vector fileNames = new Vector(0, 1);

	/**
	 * 列出当前目录下符合扩展名的文件名（只列出一层，layer 参数未使用）
	 * 
	 * @param currentDir
	 *            String 当前目录，格式：/xxx/xxx/
	 * @param fileExt
	 *            String[] 文件扩展名，为 null 时不过滤
	 * @param layer
	 *            int 未使用
	 * @return String[] 目录加文件名
	 */
	public final String[] listFiles(String currentDir, String fileExt[],
			int layer) {
		// A depth of 1 means a single directory level. Subfolder entries are not descended into,
		// so with a null filter they appear in the result as names ending in '/'.
		collectFiles(currentDir, fileExt, 1);
		String list[] = new String[fileNames.size()];
		for (int i = 0; i < fileNames.size(); i++) {
			list[i] = (String) fileNames.elementAt(i);
		}

		// Clearing after the copy keeps the results of one call out of the next, since fileNames
		// is an instance field.
		if (this.fileNames != null) {
			fileNames.removeAllElements();
		}

		return list;
	}

	/**
	 * 读取文件，并且返回流
	 * 
	 * @param fileName
	 *            String fileName 带绝对路径的文件路径litte_light\menu\a1.txt
	 * @param bufferSize
	 *            非 null 时在 [0] 中写入文件大小
	 * @return InputStream 出错时返回 null，可查看日志了解原因
	 */
	public static InputStream readFile(String fileName, int bufferSize[]) {
		FileConnection fconn = null;
		InputStream stream = null;
		try {
			String path = (new StringBuffer()).append("file:///")
					.append(fileName).toString();

			// Connector.READ is enough for exists, isDirectory and
			// openInputStream.
			fconn = (FileConnection) Connector.open(path, Connector.READ);

			if (!fconn.exists()) {
				log((new StringBuffer()).append("Файл").append(fileName)
						.append("Не существует!").toString());
				// 如果相应文件不存在，直接返回null
				fconn.close();
				return null;
			}

			// A directory is rejected with null. For a file, the stream is opened before the size
			// is read and the connection is closed.
			if (!fconn.isDirectory()) {
				stream = fconn.openInputStream();
				// The size is stored only when the caller passes an array, which must have at
				// least one slot.
				if (bufferSize != null)
					bufferSize[0] = (int) fconn.fileSize();
				fconn.close();
			} else {
				log((new StringBuffer())
						.append("Невозможно прочитать каталог")
						.append(fileName).toString());
				fconn.close();
				return null;
			}

		} catch (Exception ex) {
			log(ex.toString());
			return null;
		}

		finally {
			try {
				if (fconn != null)
					fconn.close();
			} catch (Exception ex) {
			}
		}

		return stream;
	}

	/**
	 * 写文本文件
	 * 
	 * @param file
	 *            存储文件名
	 * @param data
	 *            写文件数据
	 * @return true 成功写入，false 写入失败
	 */
	public static boolean writeFile(String file, byte data[]) {
		if (file == null)
			return false;

		FileConnection fc = null;

		OutputStream os;
		try {
			final String fileName = (new StringBuffer()).append("file:///")
					.append(file).toString();
			final int mode = Connector.READ_WRITE;

			fc = (FileConnection) Connector.open(fileName, mode);

			// An existing file is cut to zero length first, so a shorter write leaves no trailing
			// old bytes. When data is null the result is an empty file and a return of true.
			if (!fc.exists()) {
				fc.create();
			} else {
				fc.truncate(0);
			}

			if (data != null) {
				os = fc.openOutputStream();
				if (os != null) {
					try {
						os.write(data);
						os.flush();
					} finally {
						os.close();
					}
				}
			}

			fc.close();
		} catch (Exception ex) {
			log(ex.toString());
			return false;
		} finally {
			try {
				if (fc != null)
					fc.close();
			} catch (Exception ex) {
			}
		}

		return true;
	}

	public static boolean deleteFile(String file) {
		FileConnection fc = null;

		try {
			final String fileName = (new StringBuffer()).append("file:///")
					.append(file).toString();
			final int mode = Connector.READ_WRITE;

			fc = (FileConnection) Connector.open(fileName, mode);

			// A missing path is only logged, and the method still returns true, the same result as
			// a real delete.
			if (!fc.exists()) {
				log((new StringBuffer()).append("Путь").append(file)
						.append("Не существует!").toString());
			} else {
				fc.delete();
			}

			fc.close();
		} catch (Exception ex) {
			
			log(ex.toString());
			try {
				if (fc != null)
					fc.close();
			} catch (IOException closeError) {
				closeError.printStackTrace();
				return false;
			}
			return false;
		} finally {
			try {
				if (fc != null)
					fc.close();
			} catch (Exception ex) {
			}
		}

		return true;
	}

	public static boolean createFile(String fileName) {
		FileConnection fconn = null;

		try {
			String path = (new StringBuffer()).append("file:///")
					.append(fileName).toString();

			// Connector.open without a mode opens read-write, which create needs. An existing file
			// is left as it is and still counts as success.
			fconn = (FileConnection) Connector.open(path);

			if (!fconn.exists())
				fconn.create();

			fconn.close();

		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		} finally {
			try {
				if (fconn != null)
					fconn.close();
			} catch (Exception ex) {
			}
		}

		return true;
	}

	public static boolean createDirectory(String folderName) {
		FileConnection fconn = null;
		try {
			String path = (new StringBuffer()).append("file:///")
					.append(folderName).toString();

			fconn = (FileConnection) Connector.open(path);

			// An existing entry is left untouched and the call reports true.
			if (!fconn.exists())
				fconn.mkdir();

			fconn.close();

		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		} finally {
			try {
				if (fconn != null)
					fconn.close();
			} catch (Exception ex) {
			}
		}

		return true;
	}

	public static boolean fileExists(String fileName) {
		FileConnection fconn = null;
		boolean exist = false;
		try {
			String path = (new StringBuffer()).append("file:///")
					.append(fileName).toString();

			fconn = (FileConnection) Connector.open(path, Connector.READ);

			if (fconn.exists()) {
				exist = true;
			} else {
				exist = false;
			}

			fconn.close();

		} catch (Exception ex) {
			// On failure exist is still false, so an error reads the same as a missing file.
			log(ex.toString());
			return exist;
		} finally {
			try {
				if (fconn != null)
					fconn.close();
			} catch (Exception ex) {
			}
		}

		return exist;
	}

	/**
	 * 递归列出某个目录的全部文件名
	 * 
	 * @param currentDir
	 *            当前目录，形式："/xxx/xxx/"
	 * @param fileExt
	 *            文件扩展名
	 * @param layer
	 *            剩余的目录层数，为 0 时直接返回
	 */
	private void collectFiles(String currentDir, String fileExt[], int layer) {
		// layer counts the remaining levels, and each recursion passes layer - 1. For example,
		// layer 2 lists the directory and its direct subfolders.
		if (layer == 0)
			return;
		FileConnection fconn = null;
		try {
			String path = (new StringBuffer()).append("file:///")
					.append(currentDir).toString();

			fconn = (FileConnection) Connector.open(path, Connector.READ);

			if (fconn != null && !fconn.exists()) {
				log((new StringBuffer()).append("Файл").append(currentDir)
						.append("Не существует!").toString());
				fconn.close();
				return;
			}

			if (fconn != null && fconn.isDirectory()) {
				Enumeration fileNamesEnum = fconn.list();

				// The listing enumeration is taken before the connection closes, and the loop
				// below only walks that enumeration.
				fconn.close();
				while (fileNamesEnum.hasMoreElements()) {

					// end with '/' if it is a folder
					String fileName = (String) fileNamesEnum.nextElement();

					// if fileName is folder
					if (fileName.indexOf('/') != -1 && layer != 1) {
						collectFiles((new StringBuffer()).append(currentDir)
								.append(fileName).toString(), fileExt,
								layer - 1);
						continue;
					}

					// if the file has no extension filtrate
					if (fileExt == null) {
						fileNames.addElement((new StringBuffer())
								.append(currentDir).append(fileName).toString());
					} else {
						// check if the file has the fileExt
						for (int k = 0; k < fileExt.length; k++) {
							// Matching is a plain, case-sensitive suffix test: with fileExt
							// {".mp3"}, "a.mp3" is kept and "A.MP3" is not. The break stops one
							// entry being added twice when several extensions match.
							if (fileName.endsWith(fileExt[k])) {
								fileNames.addElement((new StringBuffer())
										.append(currentDir).append(fileName)
										.toString());
								break;
							}
						}
					}

				}
			}
		} catch (Exception ex) {
			log(ex.toString());
			return;
		} finally {
			try {
				if (fconn != null)
					fconn.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Tries folder+fileName+"."+extension, then with 1, 2, ... appended, until no such file exists; for "a"
	 * with a.mp3 and a1.mp3 present it returns "a2". The folder and extension are not part
	 * of the result.
	 */
	public static String uniqueFileName(String folder, String fileName,
			String extension) {

		int i = 0;
		try {
			boolean notFind = false;
			while (!notFind) {
				String name = folder
						+ fileName
						+ (i == 0 ? "" : (new StringBuffer()).append("")
								.append(i).toString()) + "." + extension;
				final FileConnection fc = (FileConnection) Connector.open(
						"file:///" + name,
						Connector.READ_WRITE);
				if (!fc.exists()) {
					notFind = true;
				} else {
					i++;
				}
				fc.close();
			}
		} catch (Exception e) {}
		return fileName + (i == 0 ? "" : new StringBuffer().append("").append(i).toString());
	}

	public static boolean renameFile(String filePath, String renameName,
			String fileExt) {
		FileConnection fc = null;
		try {
			// The new name keeps the old file's parent directory, e.g. "E:/m/a.mp3" renamed to "b"
			// with "mp3" gives "E:/m/b.mp3".
			final String newFilePath = TextUtil.getParentPath(filePath)
					+ renameName + "." + fileExt;

			fc = (FileConnection) Connector.open(
					"file:///" + newFilePath, Connector.READ_WRITE);
			// An existing target makes the rename return false rather than overwrite that file.
			if (fc.exists()) {
				fc.close();
				return false;
			} else {
				fc.close();
			}

			fc = (FileConnection) Connector.open(
					"file:///" + filePath, Connector.READ_WRITE);
			if (!fc.exists()) {
				fc.close();
				return false;
			}

			// FileConnection.rename takes a bare name, not a path, so only renameName plus the
			// extension is passed.
			fc.rename(renameName + "." + fileExt);
			fc.close();
			return true;

		} catch (Exception e) {
			// Failures here are also shown to the user in a panel, in addition to the log.
			Config.dialogs.show(new ColorTextPanel(
					"Информация", e.toString(), "\u041e\u041a", null,
					26));
			try {
				if (fc != null)
					fc.close();
			} catch (Exception ex) {
			}
			log(e.toString());
			return false;
		}
	}

	private static void log(String s) {
		System.out.println("@FileControl//" + s);
	}

}

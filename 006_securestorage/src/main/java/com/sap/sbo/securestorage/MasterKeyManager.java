/*
 * Command-line tool that creates, exports and re-imports a master key file. parseArgs fills the
 * static file, op and key fields, and main then requires a -f path and dispatches. generate writes
 * a new protected key as one Base64 line. backup reads that file and prints the unprotected key as
 * colon-separated hex. importBackup turns such hex text back into a protected Base64 key file, so
 * backup output fed to importBackup yields a key file for the same key.
 */
package com.sap.sbo.securestorage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.apache.commons.codec.binary.Base64;

public class MasterKeyManager {
	enum OPERATION {
		GEN, READFORBACKUP, IMPORTBACKUP, HELP
	}

	static String file = null;
	static OPERATION op = null;
	static String key = null;

	public static void main(String[] args) {
		parseArgs(args);
		if (null == op || op == OPERATION.HELP) {
			printUsage();
			System.exit(0);
		}
		// Every operation, including import, needs the -f path.
		if (null == file) {
			 printUsage();
			 System.exit(1);
		}
		switch (op) {
		case GEN:
		    generate();
		    break;
		case READFORBACKUP:
			backup();
			break;
		case IMPORTBACKUP:
			importBackup();
			break;
		default:
			break;
		}
	}

	public static void printUsage() {
		System.out.println("Master key Manage Utility of SAP Business One OnDemand:");

		System.out
				.println("MasterKeyManager -gen -f a.txt\n"
						+ "MasterKeyManager -import -f a.txt abcde\n"
						+ "MasterKeyManager -backup -f a.txt\n"
						+ "MasterKeyManager -help");
	}
	
	public static void generate(){
		FileOutputStream out = null;
		try{
			SecureKeyCipher cipher = new SecureKeyCipher();
			// The file holds the protected key as a single Base64 line, the format ODCipher reads
			// back with readLine.
			String key = Base64.encodeBase64String(cipher.createNewMasterKey());
			
			out = new FileOutputStream(new File(file));
			out.write(key.getBytes());
		}catch(SecureKeyCipherException e){
		    System.err.println("Failed to generate secure key");
		}catch(IOException e){
			 System.err.print("Failed to write to file: " + file);
		}finally{
			if(null != out){
				try {
					out.close();
				} catch (IOException e) {
					System.err.println("Failed to close file: " + file);
				}
			}
		}
	}

	public static void backup() {
		FileInputStream in = null;
		try {
			in = new FileInputStream(new File(file));
			// A single read call fills at most 2048 bytes; filling the buffer exactly only prints
			// a warning, and those bytes are still used.
			byte[] bytes = new byte[2048];
			int count = in.read(bytes);
			if(count == 2048) System.err.println("Size of key file isn't correct");
			
		    SecureKeyCipher cipher = new SecureKeyCipher();
		    // Only the first count bytes are Base64-decoded, then unprotected and printed as hex.
		    System.out.println(cipher.getMasterKeyForBackup(
		    		Base64.decodeBase64(new String(Arrays.copyOfRange(bytes,0,count)))
		    		));
		} catch (IOException e) {
			System.err.println("Failed to read the file: " + file);
		} finally {
			if (null != in) {
				try {
					in.close();
				} catch (IOException e) {
					System.err.println("Failed to close file: " + file);
				}
			}
		}
	}

	public static void importBackup(){
		FileOutputStream out = null;
		// Without a non-flag key argument, usage is printed and the method returns, so the process
		// still ends with status 0.
		if(null == key){
			printUsage();
			return;
		}
		SecureKeyCipher cipher = new SecureKeyCipher();
		try{
			out = new FileOutputStream(new File(file));
			// The backup text is re-protected and stored as Base64, the same file format generate
			// writes.
			String encryptedKey = Base64.encodeBase64String(cipher.getProtectedMasterKeyFromBackup(key));
			out.write(encryptedKey.getBytes());
		}catch(SecureKeyCipherException e){
			System.err.println("Failed to read backup key");
		}catch(IOException e){
		     System.err.println("Failed to write to file: " + file);
		}
		
	}
	public static void parseArgs(String[] args) {
		  for(int i = 0;i<args.length;i++){
		      if(args[i].equalsIgnoreCase("-GEN")||args[i].equalsIgnoreCase("-GENERATE")){
		          op = OPERATION.GEN;
		      }else if(args[i].equalsIgnoreCase("-BACKUP")){
		  	      op = OPERATION.READFORBACKUP;
		      }else if(args[i].equalsIgnoreCase("-IMPORT")){
		    	  op = OPERATION.IMPORTBACKUP;
		      }else if(args[i].equalsIgnoreCase("-help")){
		    	  op = OPERATION.HELP;
		      }else if(args[i].equalsIgnoreCase("-F")){
		  	      // The path must follow -f and must not start with "-"; otherwise usage is
		  	      // printed and the process exits with status 1.
		  	      if(i!= args.length-1 && !args[i+1].startsWith("-")){
			               file = args[i+1];
			               ++i;
		          }else{
			              printUsage();
			              System.exit(1);
		          }
		      }else{
		    	  // Any non-flag argument is taken as the backup key; with several, the last one
		    	  // wins.
		    	  key = args[i];
		      }
		  }
	}

}

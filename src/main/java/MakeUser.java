/*
 * Builds or updates a serialized Hashtable config file holding one user's credentials and resource
 * list. main hashes the password to an MD5 hex string, seals that string with DES, then loads the
 * file's existing table into static state. Each writeData call stores one table under a dotted key
 * and rewrites the whole file, so loadStorage must run first to set the file name and table they
 * share.
 */
import com.apcc.m11.util.MD5;
import com.sun.crypto.provider.SunJCE;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.Security;
import java.util.Hashtable;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.SealedObject;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class MakeUser {
    /**
     * Looks up java.security.Security by name when the class initializes and caches it in
     * securityClass; that field has no initializer, so the value assigned here survives the rest
     * of static setup.
     */
    public static final Class KEEP_ME =  MakeUser.securityClass == null ? (MakeUser.securityClass = classForName("java.security.Security")) : MakeUser.securityClass;

    private static       String     theConfigFileName;
    private static final String	    kIdSeparator = ".";
    private static       Hashtable  theStorageEntries;

    static
	{
	// Registering the provider before main runs lets the "DES" lookups in encodePassword find an
	// implementation.
	Security.addProvider(new SunJCE());
	}

    public static void main( String[] args ) {
	if (args.length < 3) {
	    System.out.println ("Usage:  MakeUser <cfg file name> <username> <password>");
	    return;
	}

	String   configFile = args[0];
	String   username = args[1];

	MD5      md5 = new MD5 ();

	md5.Init ();
	md5.Update (args[2]);
	String   hashedPassword = md5.asHex ();

	MakeUser.loadStorage (configFile);

	Hashtable	passwdTable = new Hashtable ();

	// On failure encodePassword returns null, and Hashtable.put rejects a null value with a
	// NullPointerException, so nothing gets written.
	SealedObject	sealedObject = encodePassword (username, hashedPassword);
	if (null == sealedObject)
	    System.out.println ("null sealed password");
	// This table holds only this user, so it replaces any password table already stored under the
	// same key; the resource-list table below does the same.
	passwdTable.put (username, sealedObject);

	MakeUser.writeData ("Security.SecurityPasswords", passwdTable);

	Vector		predicates = new Vector ();
	predicates.add ("picard");
	Hashtable	permissionsTable = new Hashtable ();
	permissionsTable.put (username, predicates);

	MakeUser.writeData ("Security.SecurityResourceLists", permissionsTable); 		
        }

    private static SealedObject encodePassword (String user, String password) {
	SealedObject   sealedObject = null;
	
	byte[] rawKey = new byte[] {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
	try {
	    DESKeySpec      keySpec = new DESKeySpec (rawKey);
	    SecretKeyFactory keyFactory = SecretKeyFactory.getInstance ("DES");
	    SecretKey       key = keyFactory.generateSecret (keySpec);
	    Cipher          cipher = Cipher.getInstance ("DES");

	    cipher.init (Cipher.ENCRYPT_MODE, key);
	    sealedObject = new SealedObject (password, cipher);
	    }
	catch (Exception e) {System.out.println(e.toString ());}

	return sealedObject;
	}

    static void loadStorage (String theFilename) {
	theConfigFileName = theFilename;
        // If the file is missing, storage starts empty and the first write creates it; if it can't
        // be read, MakeUser stops rather than overwrite what it holds.
        theStorageEntries = new Hashtable ();  // set this before try so that we always have one
	try (FileInputStream fis = new FileInputStream (theConfigFileName);
	     ObjectInputStream ois = new ObjectInputStream (fis)) {
	    // If the file's top object isn't a Hashtable, this cast throws a ClassCastException, which
	    // none of the handlers below catch.
	    theStorageEntries = (Hashtable)ois.readObject();
	    }
	catch( FileNotFoundException fnfe ) {
	    System.out.println("File not found: " + theConfigFileName + " " + fnfe.toString());
	    }
	catch( IOException e ) {
	    System.out.println(e.toString());
	    throw new RuntimeException (e);
	    }
	catch( ClassNotFoundException cnfe ) {
	    System.out.println(cnfe.toString());
	    throw new RuntimeException (cnfe);
	    }
	}

	public static void writeData(String id, Object value)  {
        theStorageEntries.put (id, value);	    
	    // Opening the stream truncates the file, and every call writes the whole table again.
	    try (FileOutputStream fos = new FileOutputStream (theConfigFileName);
		 ObjectOutputStream oos = new ObjectOutputStream (fos)) {
		oos.writeObject (theStorageEntries);
	        }
	    catch (IOException e) {System.out.println (e.toString()); throw new RuntimeException (e);}
	    }

    static Class classForName (String name) {
	    try {
		return Class.forName (name);
	        }
	    catch (ClassNotFoundException e) {
		// Turns the checked lookup failure into an error so it can be raised from a static field
		// initializer.
		throw new NoClassDefFoundError (e.getMessage ());
	        }
	    }

    static  Class  securityClass;

    }

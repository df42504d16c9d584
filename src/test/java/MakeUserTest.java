/*
 * Tests MakeUser.main by running it on a config path inside a temporary folder, then reading the
 * file back as one serialized Hashtable of sections. The tests check four things: a user's
 * password is stored as a SealedObject holding the expected hex digest, with a resource list
 * beside it; entries already in the file survive; a file that can't be read is left byte for byte
 * as it was when main throws; and too few arguments create no file.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Hashtable;

import javax.crypto.SealedObject;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

public class MakeUserTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder ();

    /**
     * Reads the whole file as a single object, so any other top-level type fails at the cast.
     */
    private static Hashtable read (File file) throws Exception {
	try (ObjectInputStream ois = new ObjectInputStream (new FileInputStream (file))) {
	    return (Hashtable)ois.readObject ();
	    }
	}

    @Test
    public void writesSealedHashAndResourceList () throws Exception {
	File cfg = new File (folder.getRoot (), "users.cfg");
	MakeUser.main (new String[] {cfg.getPath (), "alice", "secret"});

	Hashtable storage = read (cfg);
	// Each section name maps to a nested Hashtable keyed by user name.
	SealedObject sealed = (SealedObject)((Hashtable)storage.get ("Security.SecurityPasswords")).get ("alice");
	assertEquals ("5eb65d433a752f20d1da4eb86c784c8a", sealed.getObject (new SecretKeySpec (new byte[8], "DES")));
	assertEquals (Arrays.asList ("picard"), ((Hashtable)storage.get ("Security.SecurityResourceLists")).get ("alice"));
	}

    @Test
    public void keepsEntriesTheFileHeld () throws Exception {
	File cfg = folder.newFile ("users.cfg");
	Hashtable held = new Hashtable ();
	held.put ("Other.Entry", "kept");
	// Seeds a prior storage file so main has to merge into it rather than start empty.
	try (ObjectOutputStream oos = new ObjectOutputStream (new FileOutputStream (cfg))) {
	    oos.writeObject (held);
	    }

	MakeUser.main (new String[] {cfg.getPath (), "alice", "secret"});

	assertEquals ("kept", read (cfg).get ("Other.Entry"));
	}

    @Test
    public void leavesUnreadableFileAsItWas () throws Exception {
	File cfg = folder.newFile ("users.cfg");
	Files.write (cfg.toPath (), "not a storage file".getBytes ());
	// fail() throws AssertionError, which is an Error, so the RuntimeException catch below can't
	// swallow it.
	try {
	    MakeUser.main (new String[] {cfg.getPath (), "alice", "secret"});
	    fail ();
	    }
	catch (RuntimeException expected) {}
	assertEquals ("not a storage file", new String (Files.readAllBytes (cfg.toPath ())));
	}

    @Test
    public void fewerThanThreeArgumentsWriteNoFile () {
	File cfg = new File (folder.getRoot (), "users.cfg");
	// Only two arguments, so the password is missing.
	MakeUser.main (new String[] {cfg.getPath (), "alice"});
	assertFalse (cfg.exists ());
	}

    }

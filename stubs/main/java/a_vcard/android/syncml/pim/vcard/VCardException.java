/*
 * Stand-in for the vCard library's exception (an outside library that no registry serves).
 * Only what the NFC tag tool uses: a checked exception type.
 */
package a_vcard.android.syncml.pim.vcard;

public class VCardException extends Exception {
}

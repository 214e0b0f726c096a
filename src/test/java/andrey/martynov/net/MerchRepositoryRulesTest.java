/*
 * Pins two static rules of MerchRepository on hand-built SkuEntity rows: how a SKU's logical key
 * is formed, and which server fields a merge copies onto a local row.
 */
package andrey.martynov.net;

import static org.junit.Assert.assertEquals;

import andrey.martynov.data.SkuEntity;

import org.junit.Test;

public class MerchRepositoryRulesTest {
    @Test
    public void logicalSkuKeyPrefersTheNetworkCodeAndNormalisesText() {
        // A non-empty network code wins, trimmed and lowercased with the hyphen turned into a
        // space. Without one, the key joins category, title and package text, with "2,5%" becoming
        // "2 5". Case, Ё against е, the quote marks, and a null against an empty package must not
        // change the key.
        assertEquals("code:ab 12", MerchRepository.logicalSkuKey(sku(" AB-12 ", "dairy", "Молоко", "1 л")));
        assertEquals("text:dairy|milk 2 5|1 l", MerchRepository.logicalSkuKey(sku("", "dairy", "Milk 2,5%", "1 L")));
        assertEquals(MerchRepository.logicalSkuKey(sku(null, "dairy", "ЙОГУРТ «Ёжик»", "")),
                MerchRepository.logicalSkuKey(sku("", "Dairy", "йогурт ежик", null)));
    }

    @Test
    public void serverReferenceFieldsMergeWithoutTouchingLocalAnswers() {
        SkuEntity server = sku("AB-12", "dairy", "Молоко", "1 л · пакет");
        server.previousPriceRegular = "89.90";
        server.previousFacings = "3";
        server.shelfOrder = 7;
        server.lowFacingsReason = "server reason";
        SkuEntity dirty = sku("", "dairy", "Молоко", "");
        dirty.localDirty = true;
        dirty.facings = "5";
        dirty.lowFacingsReason = "local reason";
        MerchRepository.mergeServerReferenceFields(dirty, server);
        assertEquals("89.90", dirty.previousPriceRegular);
        assertEquals("3", dirty.previousFacings);
        assertEquals(7, dirty.shelfOrder);
        assertEquals("AB-12", dirty.networkCode);
        assertEquals("1 л · пакет", dirty.packageInfo);
        // On a row with localDirty set, the local reason and facings survive, while the reference
        // fields and the empty code and package are filled from the server.
        assertEquals("local reason", dirty.lowFacingsReason);
        assertEquals("5", dirty.facings);

        SkuEntity clean = sku("OWN-1", "dairy", "Молоко", "");
        clean.lowFacingsReason = "old";
        MerchRepository.mergeServerReferenceFields(clean, server);
        // A clean row takes the server's reason but keeps its own non-empty network code.
        assertEquals("server reason", clean.lowFacingsReason);
        assertEquals("OWN-1", clean.networkCode);
    }

    private static SkuEntity sku(String code, String category, String title, String packageInfo) {
        SkuEntity sku = new SkuEntity();
        sku.networkCode = code;
        sku.categoryKey = category;
        sku.title = title;
        sku.packageInfo = packageInfo;
        return sku;
    }
}

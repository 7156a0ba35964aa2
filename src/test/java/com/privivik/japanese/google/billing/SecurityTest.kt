package com.privivik.japanese.google.billing

import android.app.Application
import android.util.Base64
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.security.KeyPairGenerator
import java.security.Signature

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SecurityTest {
    private val purchaseJson = """{"productId":"premium_forever","purchaseState":0}"""

    @Test
    fun onlyDataSignedWithTheMatchingKeyPasses() {
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val publicKey = Base64.encodeToString(keys.public.encoded, Base64.NO_WRAP)
        val signature = Signature.getInstance("SHA1withRSA").run {
            initSign(keys.private)
            update(purchaseJson.toByteArray())
            Base64.encodeToString(sign(), Base64.NO_WRAP)
        }
        assertTrue(Security.verifyPurchase(publicKey, purchaseJson, signature))
        assertFalse(Security.verifyPurchase(publicKey, purchaseJson.replace("0}", "1}"), signature))
        assertFalse(Security.verifyPurchase(publicKey, purchaseJson, ""))
        // the app holds no key, so even a correctly signed purchase is refused
        assertFalse(Security.verifyPurchase(Security.BASE_64_ENCODED_PUBLIC_KEY, purchaseJson, signature))
    }
}

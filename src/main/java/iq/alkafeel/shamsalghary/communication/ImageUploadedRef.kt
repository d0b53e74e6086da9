/*
 * Wraps a MessangerAC as a three-argument function whose invoke forwards imageName, imagePath and
 * imageType to imageUploaded, asserting that each is non-null.
 */
package iq.alkafeel.shamsalghary.communication

import kotlin.jvm.functions.Function3
import kotlin.jvm.internal.FunctionReferenceImpl

private class ImageUploadedRef(obj: Any) : FunctionReferenceImpl(3, obj, MessangerAC::class.java, "imageUploaded", "imageUploaded(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", 0), Function3<String?, String?, String?, Any?> {
    override fun invoke(imageName: String?, imagePath: String?, imageType: String?) {
        (this.receiver as MessangerAC).imageUploaded(imageName!!, imagePath!!, imageType!!)
    }

}

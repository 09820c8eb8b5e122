/*
 * Builds a SecretKeyPropertyFormat from a required inner property format and a required algorithm
 * name.
 */
package org.braledex.openig.secrets;

import org.braledex.openig.heap.GenericHeaplet;
import org.braledex.openig.heap.HeapException;
import org.braledex.openig.model.type.service.TypeInfo;
import org.braledex.openig.util.JsonValues;
import org.braledex.secrets.propertyresolver.SecretKeyPropertyFormat;
import org.braledex.secrets.propertyresolver.SecretPropertyFormat;

/** OpenIG classic heaplet. */
@TypeInfo(SecretKeyPropertyFormatTypeProvider.class)
public class SecretKeyPropertyFormatHeaplet extends GenericHeaplet {

    static final String CONFIG_FORMAT = "format";
    static final String CONFIG_ALGORITHM = "algorithm";

    @Override
    public Object create() throws HeapException {
        // The format is resolved as a reference to another property format and is not evaluated
        // against heap properties, unlike algorithm.
        SecretPropertyFormat format = config.get(CONFIG_FORMAT).required().as(JsonValues.secretPropertyFormat(heap));
        String algorithm = config.get(CONFIG_ALGORITHM).as(evaluatedWithHeapProperties()).required().asString();
        return new SecretKeyPropertyFormat(format, algorithm);
    }
}

// Stand-in for the outside JOSE library: base64url, JSON and DEF compression shared by the JOSE classes.
package org.braledex.json.jose.utils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.braledex.json.jose.exceptions.JwtReconstructionException;
import org.braledex.json.jose.exceptions.JwtRuntimeException;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/** Encodings of the JOSE compact serialisation. */
public final class Codec {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private Codec() {
    }

    /**
     * Encodes bytes as unpadded base64url.
     *
     * @param bytes the bytes
     * @return the text
     */
    public static String encode(final byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /**
     * Decodes unpadded base64url.
     *
     * @param text the text
     * @return the bytes
     * @throws JwtReconstructionException if the text is not base64url
     */
    public static byte[] decode(final String text) {
        try {
            return Base64.getUrlDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            throw new JwtReconstructionException("Invalid base64url: " + text, e);
        }
    }

    /**
     * Writes a JSON object as UTF-8 bytes.
     *
     * @param map the object
     * @return the bytes
     */
    public static byte[] toJson(final Map<String, Object> map) {
        try {
            return MAPPER.writeValueAsBytes(map);
        } catch (JsonProcessingException e) {
            throw new JwtRuntimeException("Cannot write JSON", e);
        }
    }

    /**
     * Reads a JSON object from UTF-8 bytes.
     *
     * @param bytes the bytes
     * @return the object, in key order
     * @throws JwtReconstructionException if the bytes are not a JSON object
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> fromJson(final byte[] bytes) {
        try {
            return MAPPER.readValue(bytes, LinkedHashMap.class);
        } catch (Exception e) {
            throw new JwtReconstructionException("Invalid JSON object: " + new String(bytes, StandardCharsets.UTF_8), e);
        }
    }

    /**
     * Compresses with raw DEFLATE (the JWE "DEF" algorithm) or inflates it back.
     *
     * @param bytes the bytes
     * @param compress true to deflate, false to inflate
     * @return the result
     */
    public static byte[] deflate(final byte[] bytes, final boolean compress) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[4096];
        if (compress) {
            final Deflater deflater = new Deflater(Deflater.DEFLATED, true);
            deflater.setInput(bytes);
            deflater.finish();
            while (!deflater.finished()) {
                out.write(buffer, 0, deflater.deflate(buffer));
            }
            deflater.end();
        } else {
            final Inflater inflater = new Inflater(true);
            inflater.setInput(bytes);
            try {
                while (!inflater.finished() && !inflater.needsInput()) {
                    out.write(buffer, 0, inflater.inflate(buffer));
                }
            } catch (DataFormatException e) {
                throw new JwtRuntimeException("Cannot inflate the JWE payload", e);
            } finally {
                inflater.end();
            }
        }
        return out.toByteArray();
    }
}

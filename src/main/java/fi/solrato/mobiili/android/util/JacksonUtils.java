/*
 * Sets up one shared Jackson ObjectReader and a set of custom serializers and deserializers for
 * lenient number handling. The reader ignores unknown JSON properties, uses the device's default
 * time zone, and maps every BigDecimal through the zero-if-empty deserializer. The other public
 * nested classes are not registered on this reader. The two BigDecimal deserializers share one
 * rounding context and differ only in what an empty string yields.
 */
package fi.solrato.mobiili.android.util;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;

import app.util.StringUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.TimeZone;

public class JacksonUtils
{
    /**
     * Static fields initialise in order, so createReader runs while mathContext is still null. It
     * must not touch mathContext; the deserializers read it later, at parse time.
     */
    public static final ObjectReader reader = createReader();
    /**
     * Keeps 20 significant digits, rounding half up. For example, 1.23456789012345678901234
     * becomes 1.2345678901234567890.
     */
    private static final MathContext mathContext = new MathContext(20, RoundingMode.HALF_UP);

    static MathContext getMathContext()
    {
        return mathContext;
    }

    private static ObjectReader createReader()
    {
        ObjectMapper mapper = new ObjectMapper();
        mapper.setTimeZone(TimeZone.getDefault());
        // With this off, server fields that no data class maps are skipped instead of failing the
        // whole parse.
        mapper.configure(
                DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        SimpleModule simpleModule = new SimpleModule();
        simpleModule.addDeserializer(BigDecimal.class, new BigDecimalZeroIfEmptyDeserializer());
        mapper.registerModule(simpleModule);

        return mapper.reader();
    }

    /**
     * Custom Jackson {@link JsonSerializer} that serializes any {@link Object} by .toString().
     */
    public static class ToStringSerializer extends JsonSerializer<Object>
    {
        @Override
        public void serialize(Object value, JsonGenerator jgen, SerializerProvider provider) throws IOException
        {
            // Writes the value as a JSON string, so a BigDecimal 12.50 is sent as "12.50" rather
            // than as a number.
            jgen.writeString(value.toString());
        }
    }

    /**
     * Custom Jackson {@link JsonDeserializer} that deserializes the containing
     * {@link BigDecimal} from empty to null, for example "" would result in null.
     */
    public static class BigDecimalNullIfEmptyDeserializer extends JsonDeserializer<BigDecimal>
    {
        @Override
        public BigDecimal deserialize(JsonParser jp, DeserializationContext context)
        {
            try
            {
                // Taking the token text lets both JSON numbers and quoted strings go through the
                // same parsing.
                String value = jp.getText();
                if(value == null)
                {
                    return null;
                }
                // The exponent check runs before the empty and trim steps. For example, "1.5E3"
                // becomes 1500.0 through double, so it keeps only double precision.
                if(value.contains("e") || value.contains("E"))
                {
                    // exponent notation is parsed through double
                    return new BigDecimal(Double.parseDouble(value), JacksonUtils.getMathContext());
                }

                // Only a truly empty string reaches this branch. "  " is not empty here, trims to
                // "", makes the constructor throw, and ends as null.
                if(value.length() == 0)
                {
                    return null;
                }

                // A comma decimal separator is accepted, so "12,5" parses as 12.5.
                return new BigDecimal(value.trim().replace(',','.'), JacksonUtils.getMathContext());
            }
            catch(Exception e)
            {
                // Any malformed text, such as "abc", yields null instead of failing the
                // surrounding parse.
                return null;
            }
        }
    }

    /**
     * Custom Jackson {@link JsonDeserializer} that deserializes the containing
     * {@link BigDecimal} from empty to zero, for example "" would result in zero.
     */
    private static class BigDecimalZeroIfEmptyDeserializer extends JsonDeserializer<BigDecimal>
    {
        @Override
        public BigDecimal deserialize(JsonParser jp, DeserializationContext context)
        {
            try
            {
                String value = jp.getText();
                if(value == null)
                {
                    return null;
                }
                if(value.contains("e") || value.contains("E"))
                {
                    // exponent notation is parsed through double
                    return new BigDecimal(Double.parseDouble(value), JacksonUtils.getMathContext());
                }

                if(value.length() == 0)
                {
                    // Unlike the null-if-empty variant, "" gives zero, but "  " still gives null
                    // through the exception path.
                    return BigDecimal.ZERO;
                }

                return new BigDecimal(value.trim().replace(',','.'), JacksonUtils.getMathContext());
            }
            catch(Exception e)
            {
                return null;
            }
        }
    }

    /**
     * Custom Jackson {@link JsonDeserializer} that deserializes the containing field
     * to {@link Float} type.
     */
    public static class FloatDeserializer extends JsonDeserializer<Float>
    {
        @Override
        public Float deserialize(JsonParser jp, DeserializationContext context) throws IOException
        {
            // Parsing is left entirely to StringUtils.parseFloatSafe on the raw token text.
            return StringUtils.parseFloatSafe(jp.getText());
        }
    }

    /**
     * Custom Jackson {@link JsonDeserializer} that deserializes the containing field
     * to {@link Integer} type.
     */
    public static class IntegerDeserializer extends JsonDeserializer<Integer>
    {
        @Override
        public Integer deserialize(JsonParser jp, DeserializationContext context) throws IOException
        {
            return StringUtils.parseIntSafe(jp.getText());
        }
    }
}

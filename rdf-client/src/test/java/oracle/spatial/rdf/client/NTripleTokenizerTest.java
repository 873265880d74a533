/*
 * Checks that each parsed term keeps its exact N-Triple text, and that malformed lines raise a
 * ParseException whose message ends with the line itself.
 */
package oracle.spatial.rdf.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.ParseException;

import org.junit.jupiter.api.Test;

class NTripleTokenizerTest {
    static NTripleTokenizer parse(String line) throws ParseException {
        NTripleTokenizer p = new NTripleTokenizer();
        p.parse(line);
        return p;
    }

    @Test
    void keepsEachTermInItsNTripleForm() throws Exception {
        // The final '.' may touch the object with no space between them.
        NTripleTokenizer p = parse("_:b1 <http://ex.org/p> <http://ex.org/o>.");
        assertEquals("_:b1", p.getSubject());
        assertEquals("<http://ex.org/p>", p.getProperty());
        assertEquals("<http://ex.org/o>", p.getObject());
        // A blank-node label stops before a final '.' that follows it directly.
        assertEquals("_:b2", parse("<http://ex.org/s> <http://ex.org/p> _:b2.").getObject());
        // Escapes stay exactly as written and are not decoded.
        assertEquals("\"a \\\"b\\\" \\u00e9 c\"", parse("<s> <p> \"a \\\"b\\\" \\u00e9 c\" .").getObject());
        assertEquals("\"chat\"@fr-BE", parse("<s> <p>   \"chat\"@fr-BE .").getObject());
        // A '#' comment after the final '.' is allowed.
        assertEquals("\"5\"^^<http://www.w3.org/2001/XMLSchema#int>",
                     parse("<s> <p> \"5\"^^<http://www.w3.org/2001/XMLSchema#int> . # five").getObject());
    }

    @Test
    void rejectsMalformedLinesShowingTheLine() {
        // Each line breaks one rule: a missing object, no final '.', an unterminated literal, a
        // broken IRI, a literal subject, a blank-node property, a datatype that is not an IRI, and
        // text after the '.'.
        String[] lines = {"<s> <p> .", "<s> <p> <o>", "<s> <p> \"open .", "<s> <p <o> .", "\"s\" <p> <o> .",
            "<s> _:p <o> .", "<s> <p> \"x\"^^xsd:int .", "<s> <p> <o> . <x>"};
        for (String line : lines) {
            ParseException ex = assertThrows(ParseException.class, () -> parse(line), line);
            assertTrue(ex.getMessage().endsWith(line), ex.getMessage());
        }
    }
}

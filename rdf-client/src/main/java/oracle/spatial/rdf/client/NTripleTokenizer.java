package oracle.spatial.rdf.client;

import java.text.ParseException;

/**
 * Splits one N-Triple statement into its subject, property and object, each kept in its N-Triple
 * form: an IRI with its angle brackets, a blank node with its "_:" prefix, a literal with its
 * quotes, escapes as written, and its language tag or datatype.
 */
public class NTripleTokenizer
{
  private String m_szLine;
  private int m_iPos;

  private String m_szSubject;
  private String m_szProperty;
  private String m_szObject;

  public String getSubject()
  {
    return m_szSubject;
  }

  public String getProperty()
  {
    return m_szProperty;
  }

  public String getObject()
  {
    return m_szObject;
  }

  /**
   * Parses one trimmed statement, such as: _:b1 <http://ex.org/name> "Ann"@en .
   *
   * @throws ParseException when the line is no statement; its message shows the line
   */
  public void parse(String szLine) throws ParseException
  {
    m_szLine = szLine;
    m_iPos = 0;
    m_szSubject = nextTerm(false);
    m_szProperty = nextTerm(false);
    if (m_szProperty.charAt(0) != '<')
      fail("the property is no IRI");
    m_szObject = nextTerm(true);
    skipSpace();
    if (m_iPos >= m_szLine.length() || m_szLine.charAt(m_iPos) != '.')
      fail("no final '.'");
    m_iPos++;
    skipSpace();
    if (m_iPos < m_szLine.length() && m_szLine.charAt(m_iPos) != '#')
      fail("text after the final '.'");
  }

  private String nextTerm(boolean bLiteralAllowed) throws ParseException
  {
    skipSpace();
    int iStart = m_iPos;
    int iLen = m_szLine.length();
    if (m_iPos >= iLen)
      fail("a term is missing");
    char ch = m_szLine.charAt(m_iPos);
    if (ch == '<')
    {
      skipIRI();
    }
    else if (m_szLine.startsWith("_:", m_iPos))
    {
      m_iPos += 2;
      // A label ends at white space, or at a '.' that ends the statement.
      while (m_iPos < iLen && !Character.isWhitespace(m_szLine.charAt(m_iPos)) &&
             !(m_szLine.charAt(m_iPos) == '.' &&
               (m_iPos + 1 == iLen || Character.isWhitespace(m_szLine.charAt(m_iPos + 1)))))
        m_iPos++;
      if (m_iPos == iStart + 2)
        fail("a blank node has no label");
    }
    else if (ch == '"' && bLiteralAllowed)
    {
      m_iPos++;
      while (m_iPos < iLen && m_szLine.charAt(m_iPos) != '"')
        m_iPos += (m_szLine.charAt(m_iPos) == '\\') ? 2 : 1;
      if (m_iPos >= iLen)
        fail("unterminated literal");
      m_iPos++;
      if (m_szLine.startsWith("^^", m_iPos))
      {
        m_iPos += 2;
        if (m_iPos >= iLen || m_szLine.charAt(m_iPos) != '<')
          fail("a datatype is no IRI");
        skipIRI();
      }
      else if (m_iPos < iLen && m_szLine.charAt(m_iPos) == '@')
      {
        m_iPos++;
        while (m_iPos < iLen && (Character.isLetterOrDigit(m_szLine.charAt(m_iPos)) ||
                                 m_szLine.charAt(m_iPos) == '-'))
          m_iPos++;
      }
    }
    else
    {
      fail("no term at position " + m_iPos);
    }
    return m_szLine.substring(iStart, m_iPos);
  }

  private void skipIRI() throws ParseException
  {
    int iEnd = m_szLine.indexOf('>', m_iPos);
    if (iEnd < 0)
      fail("unterminated IRI");
    m_iPos = iEnd + 1;
  }

  private void skipSpace()
  {
    while (m_iPos < m_szLine.length() && Character.isWhitespace(m_szLine.charAt(m_iPos)))
      m_iPos++;
  }

  private void fail(String szReason) throws ParseException
  {
    throw new ParseException("Not an N-Triple statement (" + szReason + "): " + m_szLine, m_iPos);
  }
}

/*
 * Shows a JSP page and the Java source generated from it side by side in a vertical split pane,
 * and keeps the two in step. The constructor derives the missing file name from the given one
 * through a reversible character escaping, then calls srcNeedUpdate. That method resolves both
 * files, reads the line markers from the Java source into lines, and builds one view per file.
 * Breakpoints set on the JSP view are recorded there and translated into Java lines. Scroll and
 * step positions arrive as Java lines and are translated back for the JSP view.
 */
package com.ElmeRen.jspDebugger;

import com.sun.jdi.AbsentInformationException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.text.BadLocationException;

public class jspSourceUI implements SourceUI {

  private javaSourceUI jspSource, javaSource;
  private final String jspName, javaName;
  private final SourceSelector jspSelector, javaSelector;
  private final DbgBreakable breakable;
  private final JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
  /**
   * JspLine entries in the order their markers appear in the Java file; both line translations
   * scan this list front to back.
   */
  private final Vector lines = new Vector();


  public jspSourceUI(
    String __jspName,
    String __javaName,
    DbgBreakable __breakable,
    SourceSelector __jspSelector,
    SourceSelector __javaSelector) throws java.io.IOException {
      breakable = __breakable;
      jspSelector = __jspSelector;
      javaSelector = __javaSelector;
      
      if (__jspName != null) {
        jspName = __jspName;
        // Example: "a-b.jsp" is encoded as "_s_a_d_b_D_jsp", giving "_s_a_d_b_D_jsp.java".
        javaName = getClassNameFromOrgJsp(jspName) + ".java";
      }
      else {
        javaName = __javaName;
        String tmp = getJspFileName(javaName);
        // Replaces the last four characters of the decoded name with "jsp", so a decoded "x.java"
        // becomes "x.jsp".
        jspName = tmp.substring(0, tmp.length() - 4) + "jsp";
      }
      srcNeedUpdate();
  }

  private final int jspToJavaLine(int ln) {
    JspLine last = null;
    ln++;

    System.out.println(" brk at line " + ln);
      
    for (int i = 0; i < lines.size(); i++) {
      JspLine jl;
      if ((jl = (JspLine)lines.elementAt(i)).jspLine >= ln)
        return jl.javaLine + 1;
      last = jl;
    }
    return (last != null) ? last.javaLine + 1 : 0;
  }
  /**
   * The java line is not shifted here. The result is the jsp line, counted from 0, of the last
   * marker before the first marker at or after ln, or 0 if ln is at or before the first marker.
   */
  private final int javaToJspLine(int ln) {
      System.out.println(" brk at line " + ln);
    JspLine last = null;
    for (int i = 0; i < lines.size(); i++) {
      JspLine jl;

      if ((jl = (JspLine)lines.elementAt(i)).javaLine >= ln)
        return (last != null) ? last.jspLine - 1 : 0;
      last = jl;
    }
    return (last != null) ? last.jspLine - 1 : 0;
  }
  // Reads the line markers written into the generated java source,
  // mapping each java line to its originating jsp line.
  private final void loadLineMap(File file) {
  
    String line;
    BufferedReader br;
    // Counts every line read, starting at 0, so each marker stores the zero-based index of its own
    // line in the Java file.
    int javaLn = 0;
    lines.clear();
    if ((file == null) || (file.exists() == false)) return;
    try {
      final String marker = "//__BajieSrvJspDbgLine  File";
      br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
      while ((line = br.readLine()) != null) {
        if (line.startsWith(marker)) {
        String part2 = line.substring(marker.length());
        // After the prefix, the first token is taken as the file name and the fourth as the jsp
        // line; the two tokens between them are skipped.
        StringTokenizer st = new StringTokenizer(part2, " \r\n");
        String file_ = st.nextToken();
        st.nextElement();
        st.nextElement();
        String tok = st.nextToken();
          
            JspLine jl = new JspLine();
            jl.javaLine = javaLn;
          try {
            // If the token is not a number, jspLine keeps its default of 0 and the entry is still
            // added.
            jl.jspLine = Integer.parseInt(tok);
          } catch(Exception e) {
            System.out.println("line is " + part2 + " token is " + tok);
            e.printStackTrace();
          }
          jl.fileName = file_;
          lines.addElement(jl);
        }
        javaLn++;
      }
      br.close();
    } catch (IOException iox) {
    
    }
  }

    public void srcNeedUpdate() throws java.io.IOException {
      File file;
      // When a file does not resolve, its field keeps any view built by an earlier call, and that
      // view is shown again below. The line map is reloaded only when the Java file resolves.
      if ((file = javaSelector.resolveSrc(javaName)) != null) {
        loadLineMap(file);
        javaSource = new javaSourceUI(file, javaName, breakable);
      }
      if ((file = jspSelector.resolveSrc(jspName)) != null) {
        // The JSP view gets its own breakable. It remembers breakpoints by JSP line and forwards
        // each one, translated into a Java line, to whatever javaSource holds at the time of the
        // call.
        jspSource = new javaSourceUI(file, jspName, new DbgBreakable() {
          private final Hashtable breakPoints = new Hashtable();
        
          public void addBreakPoint(String filename, int line) {
            breakPoints.put("" + line, "");
            int ln = jspToJavaLine(line);
            System.out.println("Convved line $ is " + ln);
            try {
              if (javaSource != null)
                javaSource.softwareAddBreakPoint(ln);
            } catch (Exception e) {
              System.out.println("Can't add line at " + jspName + " " + e);
            }
          }

          public void removeBreakPoint(String filename, int line) {
            breakPoints.remove("" + line);

            int ln = jspToJavaLine(line);

            try {
              if (javaSource != null)
                javaSource.softwareRemoveBreakPoint(ln);
            } catch (Exception e) {
              System.out.println("Can't add line at " + jspName + " " + e);
            }
          }
                          
          // Looks only at the line; the file name is ignored.
          public boolean hasBreakPointAt(String filename, int line) {
            return breakPoints.get("" + line) != null;
          }
        });
      }
 

      if (jspSource != null)
        splitPane.setLeftComponent(jspSource.getPane());
      else
        splitPane.setLeftComponent(new JScrollPane(new JLabel("can't find jsp source " + jspName)));
      

      if (javaSource != null)
        splitPane.setRightComponent(javaSource.getPane());
      else
        splitPane.setRightComponent(new JScrollPane(new JLabel("can't find java source " + javaName)));

  }


  static final String getClassNameFromOrgJsp(String orgJSP) {
    // Each special character becomes a three-character escape, and '_' itself becomes "___". This
    // lets getJspFileName decode the name by matching escapes at each position.
    if (orgJSP.startsWith("/") == false) orgJSP = "/" + orgJSP;
    int len = orgJSP.length();
    StringBuffer ret = new StringBuffer(len + len);

    char ch;
    for (int i = 0; i < orgJSP.length(); i++) {
        switch(ch = orgJSP.charAt(i)) {
          case '/':
            ret.append("_s_");
            break;
            
          case '-':
            ret.append("_d_");
            break;

          case '.':
            ret.append("_D_");
            break;

          case ':':
            ret.append("_c_");
            break;
            
          case '\\':
            ret.append("_S_");
            break;
            
          case '_':
            ret.append("___");
            break;

          default:
            ret.append(ch);
            break;
        }
    }
    return ret.toString();
  }

  private static final boolean matchesAt(String s, int at, String value) {
    // Returns false when fewer characters remain from position at than the length of value.
    if (s.length() - at < value.length()) return false;
    for (int i = 0; i < value.length(); i++)
      if (s.charAt(at + i) != value.charAt(i))
        return false;
    return true;
  }
    
  static final String getJspFileName(String className) {
    StringBuffer ret = new StringBuffer();
    for (int i = 0; i < className.length(); i++) {
      // A matched escape emits one character, and the i += 2 below plus the loop step skip all
      // three escape characters. Both "_S_" and "_s_" decode to '/', so a backslash is not
      // restored.
      if (matchesAt(className, i, "_c_"))
        ret.append(":");
      else if (matchesAt(className, i, "_S_") || matchesAt(className, i, "_s_"))
        ret.append("/");
      else if (matchesAt(className, i, "_D_"))
        ret.append(".");
      else if (matchesAt(className, i, "_d_"))
        ret.append("-");
      else if (matchesAt(className, i, "___"))
        ret.append("_");
      else {
        ret.append(className.charAt(i));
        continue;
      }
      i += 2;
    }
    return ret.toString();
  }
    
  public String getUiFileClass() {return jspName;}
  public JComponent getPane() {
    return splitPane;
  }

  /**
   * The Java view takes the line as given; the JSP view gets it translated through javaToJspLine.
   */
  public void scrollTo(int ln) {
      if (javaSource != null)
        javaSource.scrollTo(ln);
      int lnJsp = javaToJspLine(ln);
      if (jspSource != null)
        jspSource.scrollTo(lnJsp);
  }

  /**
   * Breakpoints are reported only from the Java view; the result is null when that view was never
   * built.
   */
  public Enumeration getBreakLines() {
    if (javaSource != null) return javaSource.getBreakLines();
    return null;
  }

  public void stepAt(int ln) {
      if (javaSource != null)
     javaSource.stepAt(ln);
    int lnJsp = javaToJspLine(ln);
    if (jspSource != null)
     jspSource.stepAt(lnJsp);
  }
  /**
   * Acts on the Java view only. The JSP view's markers are changed only through its own breakable.
   */
  public void softwareAddBreakPoint(int ln)
    throws AbsentInformationException, BadLocationException {

    if (javaSource != null)
      javaSource.softwareAddBreakPoint(ln);
  }
  public void softwareRemoveBreakPoint(int ln)
    throws  AbsentInformationException, BadLocationException {
    if (javaSource != null)
      javaSource.softwareRemoveBreakPoint(ln);
  }

  // One line marker: java line index in the generated source and the jsp line it came from.
  private static class JspLine {
    String fileName;
    int javaLine;
    int jspLine;

    JspLine() {}
  }
}

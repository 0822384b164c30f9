/*
 * Builds a Swing tree that shows the call stack of a suspended JDI thread. A label-only root holds
 * one node per stack frame, and each frame node lists `this` and the frame's visible local
 * variables. Frame nodes build their children in the constructor. Each DspNode builds its children
 * only on its first expand(): object references become one child per field or array element
 * through addChildNodes, and strings, primitives and nulls become a single ValNode leaf. Every
 * node carries a selObj holding the value, its label and its originating frame, and showSource
 * uses that frame's location to ask IUiMngr to display source.
 */
package com.ElmeRen.jspDebugger;

import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.ArrayReference;
import com.sun.jdi.BooleanValue;
import com.sun.jdi.ByteValue;
import com.sun.jdi.CharValue;
import com.sun.jdi.DoubleValue;
import com.sun.jdi.Field;
import com.sun.jdi.IncompatibleThreadStateException;
import com.sun.jdi.IntegerValue;
import com.sun.jdi.LocalVariable;
import com.sun.jdi.LongValue;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.ShortValue;
import com.sun.jdi.StackFrame;
import com.sun.jdi.StringReference;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.Value;

import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.tree.DefaultMutableTreeNode;

public class StackSelectorPan
{
    /**
     * Holds the tree built in the constructor; getPan hands out this same instance on every call.
     */
    private         final JScrollPane       pane;
    private         final ThreadReference   thread;
    private final IUiMngr                   uiMngr;
    
    public JScrollPane getPan()
    {
        return pane;
    }
    
    /**
     * JDI throws IncompatibleThreadStateException from frameCount or frame(i) unless the thread is
     * suspended. Frames are added in JDI index order, so index 0, the current frame, becomes the
     * first child.
     */
    public StackSelectorPan(ThreadReference thread, IUiMngr uiMngr) throws IncompatibleThreadStateException
    {
        this.thread     = thread;
        this.uiMngr     = uiMngr;
                
        // A null frame makes the root, which has only the fixed label and no selObj.
        FrameEpNode rootNode = new FrameEpNode(null, uiMngr);
        
        for (int i=0; i<thread.frameCount(); i++)
        {
            StackFrame frame = thread.frame(i);
            rootNode.add(new FrameEpNode(frame, uiMngr));
        }
        
        ExpTree tree =  new ExpTree(rootNode);
        this.pane   =  new JScrollPane(tree);
    }
    
    /**
     * Arrays get one child per element, labelled with the index and the element's JDI text. Any
     * other object gets one child per field. Each child keeps the frame it was reached from, so
     * showSource on a nested field still opens the enclosing frame's location. For example, an
     * int[] holding 5 and 7 yields children labelled "[0] 5" and "[1] 7".
     */
    private final static void addChildNodes(ObjectReference obRefer, ExpTree.bjTreeNode node, StackFrame frame, IUiMngr uiMngr)
    {    
        if (obRefer instanceof ArrayReference)
        {
            ArrayReference arrayRef = (ArrayReference) obRefer;
            
            for(int num = 0; num < arrayRef.length(); num++)
            {
                        Value        value  = arrayRef.getValue(num);
                StringBuffer desc = new StringBuffer(64);
                desc.append("[").append(num).append("] ");
                
                // Null elements have no Value object, so they are labelled explicitly instead of
                // calling toString.
                if (value == null)
                    desc.append("null");
                else
                    desc.append(value.toString());
                
                selObj selMember = new selObj(value, desc.toString(), frame);
                node.add(new DspNode(selMember, uiMngr));
            }
            
            // Returning here keeps an array from also being walked through its type's fields.
            return;
        }
                
        ReferenceType refType = obRefer.referenceType();
        // allFields includes inherited and static fields. The raw list is cast element by element
        // to Field below.
        List          fields  = refType.allFields();
        Iterator      it      = fields.iterator();
        
        while (it.hasNext())
        {
            Field field = (Field) it.next();
            Value value = obRefer.getValue(field);
            
            String desc = describeField(field, value);
            
            selObj selMember = new selObj(value, desc, frame);
            node.add(new DspNode(selMember, uiMngr));
        }
    }

    /**
     * The label has the form "name : (modifiers type )". For a field `private static int count` it
     * is "count : (static private int )". For a public int[] of length 3 named arr it is "arr :
     * (public int[]  length=3)", with a double space because the type's trailing space precedes "
     * length=".
     */
    private static final String describeField(Field field, Value value)
    {
        StringBuffer s = new StringBuffer(field.name());
        s.append(" : (");
        
        if (field.isFinal())        s.append("final ");
        if (field.isStatic())       s.append("static ");
        if (field.isPrivate())      s.append("private ");
        if (field.isProtected())    s.append("protected ");
        if (field.isPublic())       s.append("public ");

        s.append(field.typeName()).append(" ");
        appendArrayLength(value, s);
        s.append(")");
        return s.toString();
    }

    /**
     * Appends text only for array values; null and non-array values leave the buffer unchanged.
     */
    private static final void appendArrayLength(Value value, StringBuffer s)
    {
        if (value instanceof ArrayReference)
        {
            ArrayReference a = (ArrayReference) value;
            s.append(" length=").append(a.length());
        }    
    }

    //=======================================================================
    //
    final static class DspNode extends EpbNode
    {
        /**
         * Guards against adding the same children again when expand() is called more than once.
         */
        private         boolean         expanded    = false;
        private final   IUiMngr         uiMngr;
        
        
        //-----------------------------------------------------------------------    
        public DspNode(selObj obj, IUiMngr uiMngr)
        {
            super(obj, uiMngr);
            this.uiMngr   = uiMngr;
        }
        //-----------------------------------------------------------------------    
        // Children are built on first expansion only
        public void expand()
        {
            if(!expanded)
            {
                expanded = true;
                
                // A StringReference is also an ObjectReference, so it is excluded here to show its
                // text in a ValNode rather than the String object's internal fields. Primitives
                // and null values also take the ValNode branch.
                if (rootObj.value instanceof ObjectReference && !(rootObj.value instanceof StringReference))
                    StackSelectorPan.addChildNodes((ObjectReference) rootObj.value, this, rootObj.frame, uiMngr);
                else
                    add(new ValNode(rootObj, uiMngr));
            }
        }    
        //-----------------------------------------------------------------------
        //
        public String toString()
        {
            // The tree label is the description built by the creator, such as a field or variable
            // label, not the current value.
            return rootObj.desc;
        }
        //-----------------------------------------------------------------------

    }

    //=======================================================================
    //
    abstract static class EpbNode extends ExpTree.bjTreeNode
    {
        /**
         * Read directly by subclasses: DspNode uses its value and frame to build children, and
         * ValNode uses its value for display.
         */
        final selObj                     rootObj;
        private final IUiMngr            uiMngr;
        
        //-----------------------------------------------------------------------    
        //
        public EpbNode(selObj rootObj, IUiMngr uiMngr)
        {
            this.rootObj    = rootObj;
            this.uiMngr     = uiMngr;
        }
        //-----------------------------------------------------------------------
        //
        public boolean isLeaf()
        {
            // Reports every node as non-leaf, which lets a DspNode show an expand handle before
            // expand() has created any children. ValNode overrides this to return true.
            return false;
        }
        //-----------------------------------------------------------------------
        //
        public void showSource()
        {
            // Without a frame there is no location, so nothing is shown.
            if (rootObj.frame != null)
            {
                try
                {
                    uiMngr.showSource(rootObj.frame.location().sourcePath(), rootObj.frame.location().lineNumber());
                }
                catch (Exception ex)              
                {
                    // sourcePath() throws AbsentInformationException when the class has no source
                    // information. In that case nothing is shown and no dialog appears.
                    if (!(ex instanceof AbsentInformationException))
                    {
                        // Any other failure is reported to the user in a dialog and printed to
                        // stderr.
                        JOptionPane.showMessageDialog(null, "showSource failed " + ex.toString());                       
                        ex.printStackTrace();
                    }
                }
            }
        }
        //-----------------------------------------------------------------------       
    }

    //=======================================================================
    //
    public final static class FrameEpNode extends ExpTree.bjTreeNode
    {
        /**
         * The label returned by toString: either the fixed root text or the frame's location
         * string.
         */
        final   String          frameDesc;
        /**
         * Null for the root. For frames it holds the frame with no value, so its toString yields
         * the location text.
         */
        final   selObj          rootObj;
        //-----------------------------------------------------------------------
        // A null frame builds the root node of the tree
        public FrameEpNode(StackFrame frame, IUiMngr uiMngr)
        {
            if (frame == null)
            {
                frameDesc   = "Available stack traces";
                rootObj     = null;
            }
            else
            {
                frameDesc   = frame.location().toString();
                rootObj     = new selObj(null, frameDesc, frame);
                
                // thisObject() returns null for static and native methods, so those frames list
                // only their locals.
                if (frame.thisObject() != null)
                {
                    // The `this` node is labelled with its reference type's text rather than a
                    // field-style description.
                    String desc = frame.thisObject().referenceType().toString();
                    selObj thisObjObj = new selObj(frame.thisObject(), desc, frame);
                    add(new DspNode(thisObjObj, uiMngr));
                }

                try
                {
                    // visibleVariables throws AbsentInformationException when the class lacks
                    // local variable debug information. The catch then adds a plain text node,
                    // while any `this` node already added stays in place.
                    ListIterator it = frame.visibleVariables().listIterator();

                    while(it.hasNext())
                    {
                        LocalVariable localVar = (LocalVariable) it.next();
                        Value         value    = frame.getValue(localVar);

                        // Produces labels such as "i :(int)" or, for a two-element String array,
                        // "args :(java.lang.String[] length=2)".
                        StringBuffer  desc     = new StringBuffer(localVar.name());
                        desc.append(" :(").append(localVar.typeName());
                        StackSelectorPan.appendArrayLength(value, desc);
                        desc.append(")");
                        
                        selObj   varObj    = new selObj(value, desc.toString(), frame);
                        add(new DspNode(varObj, uiMngr));
                    }
                }
                catch (AbsentInformationException ex) {
                    add(new DefaultMutableTreeNode("No debug information available " + frame));
                }
            }
        }
        //-----------------------------------------------------------------------
        //
        public Object getUserObject()
        {
            // Exposes the selObj as the tree node's user object; it is null for the root.
            return rootObj;
        }
        //-----------------------------------------------------------------------
        //
        public String toString()
        {
            return frameDesc;
        }
        //-----------------------------------------------------------------------
        //
        public void showSource()
        {
        }
        //-----------------------------------------------------------------------
        //
        public void expand()
        {
        }
        //-----------------------------------------------------------------------
    }

    //=======================================================================
    //
    public final static class ValNode extends EpbNode
    {
        private final IUiMngr           uiMngr;
        //-----------------------------------------------------------------------
        //
        public ValNode(selObj rootObj, IUiMngr uiMngr)
        {
            super(rootObj, uiMngr);
            this.uiMngr = uiMngr;
        }
        //-----------------------------------------------------------------------
        //
        public boolean isLeaf()
        {
            // A value node never has children, overriding the non-leaf default of EpbNode.
            return true;
        }
        //-----------------------------------------------------------------------        
        //
        public String toString()
        {
            // A null value has no Value object to format, so the literal text is returned.
            if (rootObj.value == null)
            {
                return "null";
            }
            else
            {
                return rootObj.value.toString();
            }
        }
        //-----------------------------------------------------------------------
        //
        public void expand()
        {
        }
        //-----------------------------------------------------------------------
    }

    //=======================================================================
    //
    public static class selObj
    {
        /**
         * Private fields that the outer class and its other nested classes read directly, as Java
         * nesting permits.
         */
        private final Value         value;
        private final StackFrame    frame;
        private final String        desc;
        
        public selObj(Value value, String desc, StackFrame frame)
        {
            this.desc     = desc;
            this.frame  = frame;
            this.value    = value;
        }
        
        /**
         * Shows the formatted value when there is one and falls back to the description otherwise.
         */
        public String toString()
        {
            if (value != null) 
            {
                return getValStr();
            }
            else 
            {
                return desc;
            }
        }
        /**
         * Strings are wrapped in double quotes around their raw contents. Boolean, byte, char,
         * double, long, int and short values use Java's own formatting of the unwrapped primitive,
         * so IntegerValue 42 gives "42". Null gives "null", and any other value, including float
         * values and object references, uses the Value's own toString.
         */
        public String getValStr()
        {
            if (value instanceof StringReference) {
                StringReference r = (StringReference) value;
                return "\"" + r.value() + "\"";
            } 
            else if (value instanceof BooleanValue) {
                BooleanValue bv = (BooleanValue) value;
                return bv.value() + "";
            } 
            else if (value instanceof ByteValue) {
                ByteValue bv = (ByteValue) value;
                return bv.value() + "";
            } 
            else if (value instanceof CharValue) {
                CharValue cv = (CharValue) value;
                return cv.value() + "";
            } 
            else if (value instanceof DoubleValue) {
                DoubleValue dv = (DoubleValue) value;
                return dv.value() + "";
            } 
            else if (value instanceof LongValue) {
                LongValue lv = (LongValue) value;
                return lv.value() + "";
            } 
            else if (value instanceof IntegerValue) {
                IntegerValue iv = (IntegerValue) value;
                return iv.value() + "";
            } 
            else if (value instanceof ShortValue) {
                ShortValue sv = (ShortValue) value;
                return sv.value() + "";
            } 
            else if (value == null) {
                return "null";
            } 
            else {
                return value.toString();
            }
        }
    }

    //=======================================================================
    //
    public static class selValObj extends selObj
    {
        //-----------------------------------------------------------------------
        //
        public selValObj(selObj source)
        {
            // Copies all three fields of the source, so the new object shares its value and frame.
            super(source.value, source.desc, source.frame);
        }

        //-----------------------------------------------------------------------
        //
        public String toString()
        {
            // Always returns the value text, which is "null" for a null value, and never the
            // description.
            return getValStr();
        }    //-----------------------------------------------------------------------
    }
}

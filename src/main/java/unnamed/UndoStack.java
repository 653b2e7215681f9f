/*
 * Keeps one shared chain of entries through static head and tail pointers, each entry holding a
 * label, position, width, index and depth. push adds at the head, append adds at the tail, and pop
 * drops the head.
 */
package unnamed;

/**
 * A static, singly linked list that behaves like a stack object.
 */
public class UndoStack 
{
    public static UndoStack head=null;
    private static UndoStack tail=null;
    private UndoStack next;
    private final int depth;
    public static void push(String aType,int aLeft,int aTop,int aIndex,int aWidth,int aDepth){
        UndoStack undoObj=new UndoStack(aType,aLeft,aTop,aIndex,aWidth,aDepth);
        // tail is set only when the chain was empty, so later pushes leave it on the first entry
        // pushed.
        if(null==head)
           tail=undoObj;
        undoObj.next=head;
        head=undoObj;
    }
    
    public static void append(String aLabel,int aLeft,int aTop,int aIndex,int aWidth,int aDepth){
        UndoStack undoObj=new UndoStack(aLabel,aLeft,aTop,aIndex,aWidth,aDepth);
        if(null==head){
           tail=undoObj;
            head=tail;
        }
        else{
            tail.next=undoObj;
            tail=undoObj;
        }
    }
    
    public static void pop(){
        if(null==head)
            return;
        else
            head=head.next;
    }
    
    public static void popAll(){
        // Pops depth plus one entries, counting from the head's depth down to 0; pop does nothing
        // once the chain is empty.
        for(int i=(head.depth);i>=0;i--)
            pop();
    }
    
    final String label;
    final int left;
    final int top;
    int index=-1;
    final int width;
    
    private UndoStack(String aLabel,int aLeft,int aTop,int aIndex,int aWidth,int aDepth)
    {
        label=aLabel;
        left=aLeft;
        top=aTop; 
        index=aIndex;
        width=aWidth;
        depth=aDepth;
        next=null;
    }
}

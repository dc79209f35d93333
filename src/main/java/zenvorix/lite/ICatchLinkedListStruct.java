package zenvorix.lite;

//struct for linked list
public class ICatchLinkedListStruct 
{
	// linked list itself	
	private Node head; // pointer to list node
	private int listCount; //list count 
	 
	// node class for linked list
	private class Node 
	{
		 Node next = null; //next pointer
		 Object data; 
		 
		 // constructor
		 public Node(Object dataValue)  
		 {
		 	data = dataValue; 	//set data
		 }
		 
		 // access data
		 public Object getData() 
		 {
		    return data;  
		 }
		 
		 // access pointer
		 public Node getNext() 
		 {
		    return next; 
		 }		 
		 
		 // set next one
		 public void setNext(Node nextValue) 
		 {
		    next = nextValue;  
		 }
	}
	
	// constructor
	public ICatchLinkedListStruct()  
	{
		// The head is a sentinel with null data, so index 1 is the first real element and inserts
		// never need a special case for an empty list.
		head = new Node(null); //initialize
		// no any element
		listCount = 0;  
	}
	
	// add nodes
	public void add(Object data)  
	{
		  Node ICatchTemp = new Node(data); // create new node
		  Node ICatchCurrent = head; //start head
		  
		  ICatchLinkedListSortDeviceStruct tempStruct; // temporal struct
		  // Every element added this way must be an ICatchLinkedListSortDeviceStruct or null; any
		  // other type throws ClassCastException.
		  tempStruct = (ICatchLinkedListSortDeviceStruct) data; // cast inqued data
		  
		  // evaluate position of new node
		  while (ICatchCurrent.getNext() != null && tempStruct != null && //looking for last node or right place
			  tempStruct.m_LastErrorDate != null && //error date is not null
			  ((ICatchLinkedListSortDeviceStruct)ICatchCurrent.getNext().getData()).m_LastErrorDate != null && //error data of next node is not null
			  tempStruct.m_LastErrorDate.before(((ICatchLinkedListSortDeviceStruct)ICatchCurrent.getNext().getData()).m_LastErrorDate)){ //go further while new error date is before the one of next node
		    	// Walks past nodes with a later m_LastErrorDate, so the list stays newest first.
		    	// An equal date goes ahead of the existing node, and a null date on the new item
		    	// or on the next node stops the walk there.
		    	ICatchCurrent = ICatchCurrent.getNext(); // next node
		    }
		  // Link the new node to the rest of the list before attaching it, or the tail would be
		  // lost.
		  ICatchTemp.setNext(ICatchCurrent.getNext()); //set next node after temp node
		  ICatchCurrent.setNext(ICatchTemp); //set next node as temp node
		  //increase counter
		  listCount++;
		}
	
	// add nodes	
	public void add(Object data, int index)  
	{  
		  Node ICatchTemp = new Node(data); //create new node
		  // Index 1 or less inserts at the front, and an index past the end appends. For example,
		  // index 3 stops after element 2.
		  Node ICatchCurrent = head; //start from head
		  //set position
		  for(int i = 1; i < index && ICatchCurrent.getNext() != null; i++ )
	            ICatchCurrent = ICatchCurrent.getNext();  
		  ICatchTemp.setNext(ICatchCurrent.getNext()); //set next nod
		  ICatchCurrent.setNext(ICatchTemp); //set temp as next
		  //increase counter
		  listCount++;  
	}
	
	// getter
	public Object get(int index)  
	{
		Object result = null; //result
		if(index > 0) //only for over first element
        {  
			Node ICatchCurrent = head.getNext(); //start from first element
			 //for all indexes
	        for (int i = 1; i < index; i++ ) 
	        {  
	            if (ICatchCurrent.getNext() == null) //only for filed node
	                return result; //no changes
	            
	            ICatchCurrent = ICatchCurrent.getNext(); //next element
	        }  
	        //get data
	        result = ICatchCurrent.getData();  
        }  
	    return result; 
	}
	
	// erase
	public boolean remove(int index)  
	{  
		boolean result = false; //result
		//check for borders
		if(index < 1 || index > size()) 
			return result; //result isn't changed
			
		// Starts at the sentinel so the loop stops on the node before the target; index 1 removes
		// the first element.
		Node ICatchCurrent = head; //start point
		//loop until index is reached
		for(int i = 1; i < index; i++ )
    	{  
    		if(ICatchCurrent.getNext() == null)
    			return result; //field and no changes
    		
    		ICatchCurrent = ICatchCurrent.getNext(); //select next
    	}
		//get the node after target
		ICatchCurrent.setNext(ICatchCurrent.getNext().getNext()); //set next node
		//discrease list
		listCount--;
		return true;
	}
	
	// count of elements
	public int size() 
	{
		return listCount; //count
	}
	
}

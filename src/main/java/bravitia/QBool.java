package bravitia;

import java.util.Iterator;
import java.util.List;

/** The QBool class shall be used to create boolean query arrays for the ProtocolQuery class.
 * Boolean query arrays can be nesteed together and function as basis for comparison operations 
 * (i.e. objects of the Comp class). */
public class QBool
{
	/**
	 * Either 'and', 'or', 'nand', 'nor' with two operands, or 'not' with only first set; second
	 * stays null for 'not'.
	 */
	private String op;
	private Object first;
	private Object second;

        /** Creates a new QBool.
         * Example:
         * QBool(and, QBool(or,arg1,arg2),QBool(and, QBool(or,arg1,arg2),QBool(or,arg1,arg2)))
         * @param op operator for two QBool objects
         * @param first a QBool object
         * @param second a QBool object
         * @throws IllegalArgumentException if op is not of 'and', 'or', 'nand' or 'nor'*/
        public QBool(String op, QBool first, QBool second)
        {
               if ( op.equals("and") || op.equals("or") || op.equals("nand") || op.equals("nor") ) {
                       this.op = op;
                       this.first = first;
	       	       this.second = second;
               } else {
                       throw new IllegalArgumentException(op+" is not a valid operator. Use 'and', 'or', 'nand', or 'nor'.");
               }
        }

        /** Creates a new QBool.
         * Example:
         * QBool(and, QBool(or,arg1,arg2),Comp(lt,arg1,arg2))
         * @param op operator for a QBool and a Comp object
         * @param first a QBool object
         * @param second a Comp object
         * @throws IllegalArgumentException if op is not of 'and', 'or', 'nand' or 'nor'* */
        public QBool(String op, QBool first, Comp second)
        {
               if ( op.equals("and") || op.equals("or") || op.equals("nand") || op.equals("nor") ) {
                       this.op = op;
                       this.first = first;
	       	       this.second = second;
               } else {
                       throw new IllegalArgumentException(op+" is not a valid operator. Use 'and', 'or', 'nand', or 'nor'.");
               }
        }

        /** Creates a new QBool.
         * Example:
         * QBool(and, Comp(eq,arg1,arg2),QBool(or,arg3,arg4))
         * @param op operator for a Comp object and a QBool object
         * @param first a Comp object
         * @param second a QBool object
         * @throws IllegalArgumentException if op is not of 'and', 'or', 'nand' or 'nor'* */
        public QBool(String op, Comp first, QBool second)
        {
               if ( op.equals("and") || op.equals("or") || op.equals("nand") || op.equals("nor") ) {
                       this.op = op;
                       this.first = first;
	       	       this.second = second;
               } else {
                       throw new IllegalArgumentException(op+" is not a valid operator. Use 'and', 'or', 'nand', or 'nor'.");
               }
        }

        /** Creates a new QBool.
         * Example:
         * QBool(and, Comp(eq,arg1,arg2),Comp(lt,arg3,arg4))
         * @param op operator for two Comp objects
         * @param first a Comp object
         * @param second a Comp object
         * @throws IllegalArgumentException if op is not of 'and', 'or', 'nand' or 'nor'* */
        public QBool(String op, Comp first, Comp second)
        {
               if ( op.equals("and") || op.equals("or") || op.equals("nand") || op.equals("nor") ) {
                       this.op = op;
                       this.first = first;
	       	       this.second = second;
               } else {
                       throw new IllegalArgumentException(op+" is not a valid operator. Use 'and', 'or', 'nand', or 'nor'.");
               }
        }

        /** Creates a new QBool.
         * Example:
         * QBool(not, QBool(or,arg1,arg2))
         * @param op operator, must be 'not'
         * @param arg a QBool
         * @throws IllegalArgumentException if op is not equal to 'not'* */
        public QBool(String op, QBool arg)
        {
               if ( op.equals("not") ) {
                       this.op = op;
                       this.first = arg;
               } else {
                       throw new IllegalArgumentException(op+" is not a valid operator. Use 'not'.");
               }
        }

        /** Creates a new QBool.
         * Example:
         * QBool(not, Comp(eq,arg1,arg2))
         * @param op operator, must be 'not'
         * @param arg a Comp
         * @throws IllegalArgumentException if op is not equal to 'not'* */
        public QBool(String op, Comp arg)
        {
               if ( op.equals("not") ) {
                       this.op = op;
                       this.first = arg;
               } else {
                       throw new IllegalArgumentException(op+" is not a valid operator. Use 'not'.");
               }
        }

        /** Creates a new QBool that connects comparisons of elem with each value by 'or'.
         * The given list is modified.
         * @param compOp the operator that Comp objects should use inside the resulting QBool
         * @param elem a property element
         * @param valList a list of values that shall be tested for inclusion in the property element
         * elem
         * @throws IllegalArgumentException if valList is empty */
        public QBool(String compOp, String elem, List valList)
        {
               // Empties the caller's list: the first two values are removed and the rest are left
               // behind. A single value is duplicated so that both operands exist, giving, e.g., x
               // or x.
               if (valList.size() > 0 ) {
                       if (valList.size() == 1) {
                              // only one value
                              valList.add(valList.get(0));
                       }
                       this.op = "or";
                       String value0 = valList.get(0).toString();
                       // Each value goes through Comp with type checking on; an operator not valid
                       // for a String value throws partway and leaves the list already changed.
                       this.first = new Comp(compOp, elem, value0, true);
                       valList.remove(0);
                       String value1 = valList.get(0).toString();
                       Object lastObj = new Comp(compOp, elem, value1, true);
                       valList.remove(0);
                       // Values from the third on are chained left to right: for [a,b,c,d] the
                       // tree is or(a, or(or(b,c),d)).
                       Iterator i = valList.iterator();
                       while (i.hasNext()) {
                              String value = i.next().toString();
                              Comp compObj = new Comp(compOp, elem, value, true);
                              // Comparing with first's class tells whether lastObj is still a
                              // plain Comp (no value added yet) or has become a QBool.
                              if (lastObj.getClass() == this.first.getClass()) {
                                     lastObj = new QBool("or",(Comp)lastObj,compObj);
                              } else {
                                     lastObj = new QBool("or",(QBool)lastObj,compObj);
                              }
                       }
                       this.second = lastObj;
                } else {
                       throw new IllegalArgumentException("value list is empty.");
                }
        }

        /** Determines whether the object of argument 1 or argument 2 is of class Qbool.
         * @param firstOrSecond 1 means first object, 2 means second object
         * @throws IllegalArgumentException if the paremeter value is not 1 or 2 */
        public boolean isQBool(int firstOrSecond)
        {
               // Only 1 and 2 are allowed; for a 'not' query, 2 returns false because second is
               // null.
               if (firstOrSecond==1) {
                       return (this.first instanceof QBool);
               } else if (firstOrSecond==2) {
                       return (this.second instanceof QBool);
               } else {
                throw new IllegalArgumentException(firstOrSecond+" is an illegal value for this function. Use 1 or 2!");
               }
        }

        public String getOp()
        {
                return this.op;
        }

        public Object getFirst()
        {
                return this.first;
        }

        public Object getSecond()
        {
                return this.second;
        }


}

package bravitia;

import java.util.List;

/** Interface to be implemented by classes that listen to the callback message
 * sent from a a UnitRequest after it has finished its work.
 */
public interface IUnitRequest
{
        /** This method is called by the UnitRequest instance that received
         * the request.
         * @param outputUnits is a list containing OutputUnit objects; if the UnitRequest
         * did not finish successfully then zero OutputUnit objects are placed in the list */
        public void contProcessing(List outputUnits);
}

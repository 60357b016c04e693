package zalritec;

import java.util.ArrayList;

/**
 * Raw ArrayList: elements are read through toString, so any object type is accepted.
 */
interface XValidator {
    String checkByUri(String parameter);
    String checkByFile(String parameter);
    int check(ArrayList parametersList);    
}

/*
 * Holds an empty main, which returns at once without starting anything.
 */
package com.pritanor.hsmart.dlrconsumers;

public class MasterConsumer {

    public static void main(String[] args) {
    	}
        
        
    }

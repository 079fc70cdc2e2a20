/*
 * A parameterless Program that, when executed, shows one fixed message through the SystemInterface
 * and returns an empty result list.
 */
package com.telbetix.jardis.jariko.test;

import com.telbetix.rpgparser.interpreter.Program;
import com.telbetix.rpgparser.interpreter.ProgramParam;
import com.telbetix.rpgparser.interpreter.SystemInterface;
import com.telbetix.rpgparser.interpreter.Value;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

public class DOPED implements Program {

    @Override
    public List<ProgramParam> params() {
        return Arrays.asList();
    }

    @Override
    public List<Value> execute(SystemInterface si, LinkedHashMap<String, Value> params) {
        si.display("Hi I am a DOPED program");
        return Arrays.asList();
    }
}

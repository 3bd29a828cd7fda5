package ru.vallera.httpclient;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javassist.CannotCompileException;
import javassist.ClassClassPath;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtField;
import javassist.CtMethod;
import javassist.NotFoundException;
import javassist.bytecode.Descriptor;

/**
 * Getting RPC endpoints
 *
 */
public class StubGenerator {
    private ServerConnector conn=null;
    private static ClassPool pool=ClassPool.getDefault();
    private static final Object lock=new Object();

    /**
     * Creates a StubGenerator object with the specified serverConnection
     * @param conn {@link ServerConnector} instance to make rpc call
     */
    public StubGenerator(ServerConnector conn){
        this.conn=conn;
    }

    /**
     * Gets the RPC stub instance
     * @param className the interface to create a stub for
     * @return remote server endpoint
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    public <T> T getStub(Class<T> className) throws Exception{
        return (T)getStub(className.getName());
    }

    /**
     * Gets the RPC stub instance, using the given name for remote calls.
     * @param className the interface to create a stub for
     * @param notDefaultName name passed to the server in remote calls
     * @return remote server endpoint
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    public <T> T getStub(Class<T> className, String notDefaultName) throws Exception{
        return (T)getStub(className.getName(), notDefaultName);
    }

    /**
     * Gets the RPC stub instance.
     * @param className name of the interface to create a stub for.
     * @return remote server endpoint
     * @throws Exception
     */
    public Object getStub(String className) throws Exception{
        // By default the remote name is the interface's own name.
        return getStub(className, className);
    }

    /**
     * Collects the declared methods of the class and of its super interfaces
     * (for interfaces) or superclasses (for classes), excluding Object.
     *
     * @param clazz class to scan
     * @return all collected methods
     */
    private Collection<Method> getAllMethods(Class clazz){
        Collection<Method> result = new LinkedList<Method>();
        if (clazz!=null && !clazz.equals(Object.class)){
            result.addAll(Arrays.asList(clazz.getDeclaredMethods()));
            if (clazz.isInterface()){
                for (Class c : clazz.getInterfaces()){
                    result.addAll(getAllMethods(c));
                }
            } else {
                // For classes, only the superclass chain is followed, not the interfaces the class
                // implements.
                result.addAll(getAllMethods(clazz.getSuperclass()));
            }
        }
        return result;
    }
    /**
     * Generates the RPC endpoint for the specified class.
     * Uses an existing stub class if one can be loaded, otherwise generates one. The stub class is
     * className+"_Stub" for the default remote name, and className+"_"+notDefaultName+"_Stub"
     * (the name made a valid identifier) for any other.
     *
     * @param className class name.
     * @param notDefaultName name passed to the server in remote calls.
     * @return remote server endpoint
     * @throws Exception
     */
    public Object getStub(String className, String notDefaultName) throws Exception{
        // The lock is static because the class pool is static, and a stub class name can be
        // defined only once per loader.
        synchronized(lock){
            // A stub for another remote name gets a class of its own: the name is compiled into it.
            String path=className.equals(notDefaultName)?className+"_Stub":className+"_"+notDefaultName.replaceAll("\\W", "_")+"_Stub";
            Object obj;
            try {
                // A prebuilt or earlier generated stub class is tried first, without running its static
                // initializers. Any failure here, including a class that doesn't implement
                // StubInterface, falls through to generation.
                Class<?> clazz=Class.forName(path, false, this.getClass().getClassLoader());
                obj=clazz.newInstance();
                ((StubInterface)obj)._setServerConnector(conn);
            } catch (Exception ex) {
                Class<?> clazz=Class.forName(className, false, this.getClass().getClassLoader());
                Collection<Method> allMethods = getAllMethods(clazz);
                List<String> methods=new LinkedList<String>();
                // The generated setter writes the ___serverConnector field that compile adds to
                // the class.
                methods.add("public void _setServerConnector("+ServerConnector.class.getName()+" connector) {\n"
                        +"    this.___serverConnector = connector;\n"
                        +"}\n");
                Set<String> generated=new HashSet<String>();
                for (Method m : allMethods){
                    // A method that a sub interface redeclares is generated once, from the sub interface.
                    if (!generated.add(m.getName()+Arrays.toString(m.getParameterTypes())+m.getReturnType()))
                        continue;
                    String src=generateMethod(m, notDefaultName);
                    methods.add(src);
                }
                try{
                    // The interface's class path is added to the pool only when the default pool
                    // can't already resolve it.
                    pool.get(clazz.getCanonicalName());
                } catch(NotFoundException nfe){
                    pool.insertClassPath(new ClassClassPath(clazz));
                }
                Class cl=compile(methods, path, className);
                obj= cl.newInstance();
                ((StubInterface)obj)._setServerConnector(conn);
            }
            return obj;
        }
    }

    /**
     * Generates the source of a stub method that forwards the call to the server connector.
     *
     * @param source_method method to implement
     * @param className name passed to the server in remote calls.
     * @return method source
     */
    private String generateMethod(Method source_method, String className){
        String src=source_method.toGenericString();
        int index=src.lastIndexOf(")");
        // This is the text after the last ")" of the generic signature, e.g. " throws
        // java.io.IOException". It is reused as the throws clause.
        String throwStr=src.substring(index+1, src.length());
        int i=0;
        StringBuilder vals=new StringBuilder();
        StringBuilder types=new StringBuilder("java.lang.String[] ____types=new java.lang.String[]{");
        for (Type t : source_method.getGenericParameterTypes()){
            String type=t.toString();
            // Generic arguments are stripped, so "java.util.List<java.lang.String>" becomes
            // "java.util.List" and "java.util.List<java.lang.String>[]" becomes "java.util.List[]".
            index=type.indexOf("<");
            if (index!=-1)
                type=type.substring(0, index)+type.substring(type.lastIndexOf(">")+1);
            // Type.toString prefixes raw classes with "interface " or "class ", which must not
            // reach the generated source.
            if (type.startsWith("interface "))
                type=type.replace("interface ", "");
            if (type.startsWith("class "))
                type=type.replace("class ", "");
            types.append("\"");
            types.append(type);
            types.append("\"");
            types.append(",");
            vals.append(testArrayParam(type));
            vals.append(" val");
            vals.append(i);
            vals.append(",");
            i++;
        }
        if (source_method.getGenericParameterTypes().length>0){
            // This drops the trailing comma. With no parameters, the array literal is replaced by
            // an empty array.
            types.deleteCharAt(types.length()-1);
            types.append("};");
        }
        else
            types=new StringBuilder("java.lang.String[] ____types=new java.lang.String[0];");
        if (vals.length()>0)
            vals.deleteCharAt(vals.length()-1);
        String returnType=source_method.getReturnType()==null?"void":testArrayParam(source_method.getReturnType().getName());
        return "public "+returnType+" "+source_method.getName()+
                "("+vals+") "+throwStr+"{\n"+
                "    "+types+"\n"+
                (source_method.getReturnType()==null?"    ":("    return ($r)"))+
                "___serverConnector.requestRPC(\""+className+"\",\""+source_method.getName()+"\",$args,____types, \""+returnType+"\");\n"+
                "}\n";
    }

    /**
     * Converts a JVM array type name to source form.
     *
     * @param param type name
     * @return same type name or converted array type name
     */
    private String testArrayParam(String param){
        if (!param.startsWith("[")){
            return param;
        }
        // "[Ljava.lang.String;" becomes "java.lang.String[]", "[[I" becomes "int[][]".
        return Descriptor.toClassName(param);
    }

    /**
     * Generates and loads the stub class implementing the given interface and {@link StubInterface}.
     *
     * @param methods generated sources of methods
     * @param path name of the stub class
     * @param beanInterface name of the interface to implement
     * @return loaded stub class
     * @throws NotFoundException
     * @throws CannotCompileException
     */
    private Class compile(List<String> methods, String path, String beanInterface) throws NotFoundException, CannotCompileException{
        Class result=null;
        CtClass clazz=null;
        {
            try{
                // A stub generated earlier is reused from the pool's loader, because defining the
                // same class twice would fail.
                result = pool.getClassLoader().loadClass(path);
            }catch (Throwable t){
                result = null;
            }
            if (result!=null)
                return result;
        }
        try{
            // A CtClass made on an earlier call is picked up here rather than built again.
            clazz=pool.getCtClass(path);
        }
        catch(NotFoundException nfe){
            clazz=pool.makeClass(path);
            CtClass interf=pool.get(beanInterface);
            CtClass stubInterf=pool.get(StubInterface.class.getName());
            clazz.addInterface(interf);
            clazz.addInterface(stubInterf);
            // The field name must match the one used by the generated method bodies and the
            // setter.
            clazz.addField(CtField.make("public "+ServerConnector.class.getName()+" ___serverConnector;", clazz));
            for (String src : methods)
                clazz.addMethod(CtMethod.make(src, clazz));
        }
        return clazz.toClass();
    }

}

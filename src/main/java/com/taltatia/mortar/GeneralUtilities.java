package com.taltatia.mortar;

import android.util.Log;

import java.lang.reflect.Method;

/**
 * Reflection helpers. Arguments are split in halves: the first half holds parameter types, the
 * second half the values. For example, (String.class, int.class, "a", 3) looks up name(String,
 * int) and invokes it with ("a", 3).
 */
class GeneralUtilities
{
    // Wrapper with the simplest call: method on the object's own class
    public static boolean CallClassMethodSimple( Object oObject, String strMethodName, Object... oArgs )
    {
        // oObject must be non-null here, since its runtime class is used for the lookup.
        Class<?> oClass = oObject.getClass();
        return CallClassMethod(oObject, oClass, strMethodName, oArgs);
    }

    // Looks up a class by name, returns null if it can't be found
    private static Class<?> ClassFromName( String strClassName )
    {
        try
        {
            return Class.forName(strClassName);
        }
        catch (ClassNotFoundException e)
        {
            Log.w("GeneralUtilities.ClassFromName", "Class not found! " + e.toString());
        }
        catch (NoClassDefFoundError e)
        {
            Log.e("GeneralUtilities.ClassFromName", "Class not found! (NotClassDefFoundError) " + e.toString());
        }

        return null;
    }

    // Wrapper call: class as a string
    public static boolean CallClassMethod( Object oObject, String strClassName, String strMethodName, Object... oArgs )
    {
        Class<?> cClass = ClassFromName(strClassName);
        if (cClass == null) return false;

        return CallClassMethod( oObject, cClass, strMethodName, oArgs );
    }

    // This function should generally not be called externally, the convenience functions should be used
    public static boolean CallClassMethod( Object oObject, Class<?> cClass, String strMethodName, Object... oArgs )
    {
        // Any exception becomes false, including a wrapped exception thrown by the called method.
        try
        {
            CallClassMethodAndReturn( oObject, cClass, strMethodName, oArgs );
            return true;
        }
        catch (Exception e) { return false; }
    }

    // Wrapper call: class as a string, returns the method's result (null on failure)
    public static Object CallClassMethodAndReturn( Object oObject, String strClassName, String strMethodName, Object... oArgs )
    {
        Object oResult = null;


        try
        {
            Class cClass = ClassFromName( strClassName );
            if( cClass != null )
            {
                oResult = CallClassMethodAndReturn(oObject, cClass, strMethodName, oArgs);
            }
        }
        catch( Exception e )
        {
            Log.e("GeneralUtilities.public.CallClassMethodAndReturn", "Can't call " + strMethodName + " for class " + strClassName + " : " + e.toString());
        }

       return oResult;
    }


    // This function should generally not be called externally, the convenience functions should be used
    private static Object CallClassMethodAndReturn( Object oObject, Class<?> cClass, String strMethodName, Object... oArgs )
            throws Exception,ClassNotFoundException, NoSuchMethodException, IllegalAccessException
    {
        try
        {
            // Varargs with no extra arguments arrive as an empty array, not null, so this branch
            // also handles zero-parameter calls.
            if (oArgs != null)
            {
                // An odd count such as 3 can't be split into types and values. Every public
                // wrapper turns this exception into its failure return.
                if (oArgs.length % 2 != 0)
                {
                    throw new Exception("Parameter list doesn't contain an even number of items - MUST be even (matching types against input)");
                }

                // The first parameters are the types of the parameters - see convenience function
                // Thankfully we don't have to do the conversion for calling this using reflection
                Class<?> aClasses[] = new Class<?>[oArgs.length / 2];
                Object aParas[] = new Object[oArgs.length / 2];

                for (int i = 0; i < aClasses.length; i++)
                {
                    if (Class.class.isInstance(oArgs[i])) // the first half holds the parameter types
                        aClasses[i] = (Class)oArgs[i];
                    else
                    {
                        // The type slot is left null and the lookup still proceeds.
                        Log.w("GeneralUtilities.private.CallClassMethodAndReturn", "Parameter #" + i + " is not of type Class! : " + oArgs[i].toString());
                    }
                }

                for (int i = aClasses.length; i < oArgs.length;  i++)
                {
                    aParas[i - aClasses.length] = oArgs[i];
                }

                // getMethod finds public methods only, inherited ones included. Types must match
                // exactly, e.g. int.class and not Integer.class.
                Method oMethod = cClass.getMethod(strMethodName, aClasses);
                // oObject is ignored for static methods, so null works there.
                return oMethod.invoke(oObject, aParas);
            }
            else
            {
                // No parameters given
                Method oMethod = cClass.getMethod(strMethodName);

                if (oMethod == null)
                {
                    Log.d("GeneralUtilities.private.CallClassMethodAndReturn", "method is null!");
                }

                // Call the method on the given object (null for static); capture the return value
                Object returnValue = oMethod.invoke(oObject);

                if (returnValue == null)
                {
                    Log.d("GeneralUtilities.private.CallClassMethodAndReturn", "returnValue is null!");
                }

                return returnValue;
            }

        }
        catch (ClassNotFoundException e)
        {
            Log.w("GeneralUtilities.private.CallClassMethodAndReturn", "Class not found! " + e.toString());
            throw e;
        }
        catch (NoSuchMethodException e)
        {
            Log.w("GeneralUtilities.private.CallClassMethodAndReturn", "Method " + strMethodName + " not found! " + e.toString());
            throw e;
        }
        catch (IllegalAccessException e)
        {
            Log.w("GeneralUtilities.private.CallClassMethodAndReturn", "The method " + strMethodName + " is unaccessable! " + e.toString());
            throw e;
        }
    }

    // Wrapper call: class as a string, returns bFailReturn if the call fails
    public static boolean CallClassMethodReturnBool( Object oObject, String strClassName, String strMethodName, boolean bFailReturn, Object ... oArgs )
    {
        try
        {
            Class cClass = ClassFromName( strClassName );
            if( cClass != null )
            {
                // A null or void result fails unboxing, and a non-Boolean fails the cast. Both are
                // caught, and bFailReturn is returned unchanged.
                bFailReturn = (Boolean)CallClassMethodAndReturn(oObject, cClass, strMethodName, oArgs);
            }
        }
        catch( Exception e )
        {
            Log.e("GeneralUtilities.CallClassMethod", "Can't call " + strMethodName + " for class " + strClassName + " : " + e.toString());
        }

        return bFailReturn;
    }

    // Wrapper call: class as a string, returns strFailReturn if the call fails
    public static String CallClassMethodReturnString( Object oObject, String strClassName, String strMethodName, String strFailReturn, Object ... oArgs )
    {
        try
        {
            // A method returning null yields null here, not strFailReturn. Only an exception keeps
            // the fallback.
            strFailReturn = (String)CallClassMethodAndReturn(oObject, Class.forName(strClassName), strMethodName, oArgs);
        }
        catch( ClassNotFoundException e )
        {
            Log.w("GeneralUtilities.CallClassMethod", "Class not found! " + e.toString());
        }
        catch( Exception e )
        {
            Log.e("GeneralUtilities.CallClassMethod", "Can't call " + strMethodName + " for class " + strClassName + " : " + e.toString());
        }

        return strFailReturn;
    }

    // Wrapper call: class as a string, method with parameters
    public static boolean CallStaticClassMethod( String strClassName, String strMethodName, Object ... oArgs )
    {
        // Null target, so only static methods can succeed.
        return CallClassMethod(null, strClassName, strMethodName, oArgs);
    }

}

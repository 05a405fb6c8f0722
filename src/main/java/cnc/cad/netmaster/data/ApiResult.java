/*
 * Plain holder that carries one API reply's status code, its message and the typed payload the
 * call produced.
 */
package cnc.cad.netmaster.data;

/**
 * Reply of one API call: code 1 is success; a call that fails before parsing leaves code 0.
 */
public class ApiResult<T> {

	public int code;

	public String message;

	public T data;

	public ApiResult() {
	}
}

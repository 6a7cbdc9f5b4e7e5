package valnotia.js.ide;

/** Marks the bridge that the IDE reports to. */
public interface JSCallbackHandler
{
}
